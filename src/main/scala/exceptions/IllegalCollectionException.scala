/*
 * Type-check error that reports, through a fixed message, collection elements of differing types.
 */
package exceptions

case class IllegalCollectionException() extends TypeCheckException{
  override def getErrorMsg: String =
    "Illegal collection exception: all elements must have the same type!"
}
