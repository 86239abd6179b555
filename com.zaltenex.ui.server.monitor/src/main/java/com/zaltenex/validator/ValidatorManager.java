package com.zaltenex.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Validates the fields of a page on every edit and shows the first failure on the page.
 */
public class ValidatorManager
{
  private final IValidationMessage page;
  private final String defaultMessage;
  private final List<ValidationAdapter> adapters = new ArrayList<>();

  /**
   * @param defaultMessage Message shown while every validator passes.
   */
  public ValidatorManager(IValidationMessage page, String defaultMessage)
  {
    this.page = page;
    this.defaultMessage = defaultMessage;
  }

  /** A required text fails when blank. */
  public void newValidator(Text text, String label, boolean required)
  {
    // A field that is not required always passes, even when blank.
    add(text, () -> !required || !text.getText().trim().isEmpty(), label + " is required.");
  }

  /** The spinner's text must be a number in min..max; an empty text stands for defaultValue. */
  public void newValidator(Spinner spinner, String label, int min, int max, int defaultValue, int digits)
  {
    // digits caps how many characters the spinner's text can hold.
    spinner.setTextLimit(digits);
    add(spinner, () -> inRange(spinner.getText().trim(), min, max, defaultValue), label + " is invalid.");
  }

  public void add(ValidationAdapter adapter)
  {
    this.adapters.add(adapter);
  }

  /**
   * Runs every validator, shows the first failing message or else the default message, and tells
   * the page the outcome.
   */
  public boolean validate()
  {
    ValidationAdapter failed = null;
    for (ValidationAdapter adapter : this.adapters)
    {
      adapter.reset();
      // Every adapter still runs after a failure so each is reset and re-evaluated; only the first
      // failure in add order is shown.
      if (!adapter.validate() && failed == null)
        failed = adapter;
    }
    if (failed != null)
      this.page.setMessage(failed.getMessage(), failed.getMessageType());
    else
      this.page.setMessage(this.defaultMessage, IMessageProvider.NONE);
    this.page.onValidate(failed == null);
    return failed == null;
  }

  private void add(Control control, BooleanSupplier test, String message)
  {
    // Any edit of this control revalidates the whole page, not just this field.
    control.addListener(SWT.Modify, e -> validate());
    add(new ValidationAdapter()
    {
      boolean valid;

      public void reset()
      {
        this.valid = true;
      }

      public boolean validate()
      {
        // Keeps the result so getMessage gives null after a passing check.
        return this.valid = test.getAsBoolean();
      }

      public String getMessage()
      {
        return this.valid ? null : message;
      }

      public int getMessageType()
      {
        return IMessageProvider.ERROR;
      }
    });
  }

  private static boolean inRange(String s, int min, int max, int defaultValue)
  {
    try
    {
      // Empty text counts as defaultValue. With min 1, max 10 and default 5, "" passes and "11"
      // fails. Text such as "1a", or a number beyond int range, throws and fails.
      int value = s.isEmpty() ? defaultValue : Integer.parseInt(s);
      return value >= min && value <= max;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }
}
