/*
 * Maps each plan state to the lowercase text stored for it, and maps the text back to the state in
 * fromCode by scanning all the values.
 */
package app.plan.view;

/**
 * The state of a reading plan: not yet begun, being read, stopped by the user, or read to the end.
 * The code is the text stored for the state in the plan database.
 */
public enum PlanType {
  AVAILABLE("available"),
  STARTED("started"),
  STOPPED("stopped"),
  COMPLETED("completed");

  private final String code;

  PlanType(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }

  /**
   * The state with the given code; null for an unknown code.
   */
  public static PlanType fromCode(String code) {
    for (PlanType type : values()) {
      // type.code is never null, so a null code matches nothing and yields null.
      if (type.code.equals(code)) {
        return type;
      }
    }
    return null;
  }
}
