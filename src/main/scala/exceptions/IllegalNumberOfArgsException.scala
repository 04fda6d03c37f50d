/*
 * Type-check error for an argument count that differs from the parameter count, with a fixed
 * message.
 */
package exceptions

case class IllegalNumberOfArgsException() extends TypeCheckException {
  override def getErrorMsg: String =
    "Illegal number of arguments exception: arguments and parameters size do not match!"
}
