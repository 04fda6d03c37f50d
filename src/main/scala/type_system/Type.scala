/*
 * Structural types, each comparing itself to another Type by shape and rebuilding itself under
 * substitution by recursing into every nested SType and label. Function and record types hold
 * named, ordered components; references and collections wrap one SType.
 */
package type_system

trait Type{
  def isEquals(other: Type) : Boolean
  def subst[T](variable: String, value: T) : Type
}

case class DependentFunctionType(param: Seq[(String, SType)], rtype: SType, var pcLabel: SecurityLabel) extends Type{
  def getPCLabel: SecurityLabel = pcLabel

  override def isEquals(other: Type): Boolean = {
    other match {
      // Parameters must match in order, name and type, plus the return type; pcLabel is ignored by
      // equality.
      case DependentFunctionType(other_param, other_rtype, _)  =>
        // The size check is needed because zip drops extra elements: without it, a two-parameter
        // and a three-parameter type whose first two parameters match would count as equal.
        if(param.size != other_param.size)
          false
        else
          (param zip other_param).forall(p => p._1._1 == p._2._1 && p._1._2.isEquals(p._2._2))  && rtype.isEquals(other_rtype)
      case _ => false
    }
  }

  override def subst[T](variable: String, value: T): Type = {
    val n_param: Seq[(String, SType)] = param.map(f => (f._1, f._2.subst(variable, value)))
    DependentFunctionType(n_param, rtype.subst(variable, value), pcLabel.subst(variable, value))
  }
}

case class DependentSumType(fields: Seq[(String,SType)], recLabel: SecurityLabel) extends Type {
  override def isEquals(other: Type): Boolean = {
    other match {
      // Fields compare like function parameters; recLabel is ignored.
      case DependentSumType(other_fields, _)  =>
        if(fields.size != other_fields.size)
          false
        else
          (fields zip other_fields).forall(p => p._1._1 == p._2._1 && p._1._2.isEquals(p._2._2))
      case _ => false
    }
  }

  override def subst[T](variable: String, value: T): Type = {
    val n_fields = fields.map(f => (f._1, f._2.subst(variable, value)))
    DependentSumType(n_fields, recLabel.subst(variable, value))
  }
}

case class RefType(stype: SType) extends Type{
  override def isEquals(other: Type): Boolean = {
    other match{
      case RefType(o_stype) => stype.isEquals(o_stype)
      case _ => false
    }
  }

  override def subst[T](variable: String, value: T): Type = RefType(stype.subst(variable, value))
}

case class CollectionType(elements: SType) extends Type {
  override def isEquals(other: Type): Boolean = {
    other match{
      case CollectionType(other_elements) => elements.isEquals(other_elements)
      case _ => false
    }
  }

  override def subst[T](variable: String, value: T): Type = CollectionType(elements.subst(variable,value))
}
