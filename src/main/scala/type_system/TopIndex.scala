/*
 * Index equal only to another TopIndex; it has no dependency variable, so substitution returns the
 * same instance.
 */
package type_system

case class TopIndex() extends Index {
  override def subst[T](variable: String, value: T): Index = this

  override def isEquals(other: Index): Boolean = other match {
    case TopIndex() => true
    case _ => false
  }
  override def getDependency: Option[String] = None
}
