/*
 * Type-check error carrying a fixed catch-all message for unforeseen failures.
 */
package exceptions

case class UnexpectedErrorExpection() extends TypeCheckException {
  override def getErrorMsg: String =
    "An unexpected error occurred... get your act together already!"
}
