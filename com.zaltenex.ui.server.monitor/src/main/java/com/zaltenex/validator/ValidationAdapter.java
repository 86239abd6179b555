package com.zaltenex.validator;

/**
 * A check run by a {@link ValidatorManager}.
 */
public interface ValidationAdapter
{
  /** Called before each validation. */
  void reset();

  /**
   * Returns false when the check fails; reset is called first.
   */
  boolean validate();

  /** The message of a failed validation. */
  String getMessage();

  /** The <code>IMessageProvider</code> type of the message. */
  int getMessageType();
}
