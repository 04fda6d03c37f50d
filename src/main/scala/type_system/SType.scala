/*
 * Types that carry a security label: NamedType stands for a bare name with a fixed bottom label,
 * while SecurityType pairs any Type with its own label, and both equality and substitution act on
 * the type and the label together.
 */
package type_system

trait SType extends Type {
  def getType: Type
  def getLabel: SecurityLabel
  def subst[T](variable: String, value: T): SType
}

case class NamedType(name: String) extends SType {
  override def getType: Type = NamedType(name)

  /**
   * A new bottom label with an empty list is built on each call.
   */
  override def getLabel: SecurityLabel = SecurityLabel("BOT",List.empty)

  override def subst[T](variable: String, value: T): SType = this

  override def isEquals(other: Type): Boolean = {
    other match{
      case NamedType(oname) => name == oname
      case _ => false
    }
  }
}

case class SecurityType(ttype: Type, label: SecurityLabel) extends SType{
  override def getType: Type = ttype

  override def getLabel: SecurityLabel = label

  override def isEquals(other: Type): Boolean = {
    other match{
      case SecurityType(other_type, other_label) => ttype.isEquals(other_type) && label.isEquals(other_label)
      case _ => false
    }
  }

  override def subst[T](variable: String, value: T): SType = SecurityType(ttype.subst(variable,value),label.subst(variable, value))
}
