/*
 * Boolean type: equal only to another BoolType, and substitution returns it unchanged since it
 * holds no variables.
 */
package type_system

case class BoolType() extends Type {
  override def isEquals(other: Type): Boolean = other match {
    case BoolType() => true
    case _ => false
  }

  override def subst[T](variable: String, value: T): Type = this
}
