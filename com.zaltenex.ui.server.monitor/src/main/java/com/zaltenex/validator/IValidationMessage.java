package com.zaltenex.validator;

/**
 * A page showing the outcome of a {@link ValidatorManager}.
 */
public interface IValidationMessage
{
  /** Called after each validation with whether every validator passed. */
  void onValidate(boolean valid);

  /** Shows a message of an <code>IMessageProvider</code> type. */
  void setMessage(String message, int type);
}
