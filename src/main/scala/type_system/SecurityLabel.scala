/*
 * A security label pairs a name with a list of indexes. Substitution and dependency queries are
 * applied to each index in list order, and equality requires the same name and pairwise equal
 * indexes.
 */
package type_system

import scala.annotation.tailrec

// Algebra in Haskell syntax
// data SecurityLabel = SecurityLabel String [Index]
case class SecurityLabel(label: String, indexes: List[Index]) {
  def getDependencies(): List[Option[String]] = {
    indexes.map(_.getDependency)
  }
  
  def subst[T](variable: String, value: T): SecurityLabel = {
    SecurityLabel(label, indexes.map(_.subst(variable, value)))
  }

  def isEquals(other: SecurityLabel): Boolean = {
    @tailrec
    def indexIsEquals(index1: List[Index], index2: List[Index]): Boolean = {
      // Lists of different length are unequal at once, e.g. one index against two, so the head
      // calls below never see an empty list.
      if (index1.length != index2.length) false
      else {
        if (index1.isEmpty && index2.isEmpty) true
        else {
          val head1 = index1.head
          val head2 = index2.head

          head1.isEquals(head2) match {
            case true => indexIsEquals(index1.tail, index2.tail)
            case false => false
          }
        }
      }
    }

    indexIsEquals(indexes, other.indexes) && label.equals(other.label)
  }
}
