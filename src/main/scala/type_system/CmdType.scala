/*
 * Command type, equal only to CmdType; substitution returns the same instance since nothing inside
 * can change.
 */
package type_system

case class CmdType() extends Type {
  override def isEquals(other: Type): Boolean = other match {
    case CmdType() => true
    case _ => false
  }

  override def subst[T](variable: String, value: T): Type = this
}
