package io.confluent.rbacapi.validation.v1;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Checks a {@link V1Valid} rule. The message may quote the request, so it is passed on as plain
 * text: nothing in it is interpolated.
 */
public class V1Validator implements ConstraintValidator<V1Valid, Object> {

  private V1Valid.Rule rule;

  @Override
  public void initialize(V1Valid annotation) {
    rule = annotation.value();
  }

  @Override
  public boolean isValid(Object value, ConstraintValidatorContext context) {
    String error = rule.error(value);
    if (error == null) {
      return true;
    }
    context.disableDefaultConstraintViolation();
    context.buildConstraintViolationWithTemplate(plainText(error)).addConstraintViolation();
    return false;
  }

  /**
   * A message template that reads as the given text: the characters that start parameters and
   * expressions are escaped.
   */
  static String plainText(String text) {
    return text.replaceAll("([\\\\{}$])", "\\\\$1");
  }
}
