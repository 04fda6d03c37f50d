package type_system

import java.io.PrintWriter

import ast._
import exceptions._

/**
 * Security type checker of the language: gives a program its type, or throws the
 * TypeCheckException of the rule that it breaks. Each checked node keeps its type in astType.
 *
 * Global names and type definitions live in the outermost scope of env and typeDefs, until clear.
 *
 * @param lattice  the security lattice that labels are compared in
 * @param debugLog optional debug file: each program's source, then a line for each checked node
 */
class Typechecker(lattice: SecurityLattice, debugLog: Option[PrintWriter]) {

  private val BOT = SecurityLabel("BOT", Nil)
  private val printer = new PrettyPrinter

  private var env: IEnv[SType] = new EmptyEnv[SType]().beginScope()
  private var typeDefs: IEnv[SType] = new EmptyEnv[SType]().beginScope()
  // Label of the context: what a branch depends on
  private var pc: SecurityLabel = BOT

  /**
   * Drops the local scopes that an error left behind and sets pc back to BOT; global definitions
   * stay.
   */
  def clean(): Unit = {
    env = env.rewind()
    typeDefs = typeDefs.rewind()
    pc = BOT
  }

  /**
   * @return the type of an expression, or the message of a global definition or of clear.
   */
  def typecheckWithReturn(program: AST, sourceCode: String): (Option[Type], Option[String]) = {
    debugLog.foreach(_.write(sourceCode.trim + "\n"))
    program match {
      case ASTGLet(id, e1, _) =>
        val t = typecheck(e1)
        env.g_assoc(id, t)
        store(program, t)
        log(program, t)
        (None, Some("Global name <" + id + "> declared with type " + printer.printType(t)))
      case ASTGlobalTypeDef(name, ttype) =>
        val defined = typeDefinition(name, ttype)
        typeDefs.g_assoc(name, defined)
        log(program, defined)
        (None, Some("Type definition <" + name + "> declared"))
      case ASTClearDef(_) =>
        env = new EmptyEnv[SType]().beginScope()
        typeDefs = new EmptyEnv[SType]().beginScope()
        (None, Some("Global definitions cleared"))
      case _ => (Some(typecheck(program)), None)
    }
  }

  private def typecheck(e: AST): SType = {
    val t: SType = e match {
      // Core
      case ASTNumLit(_, _) => SecurityType(IntType(), BOT)
      case ASTBoolLit(_, _) => SecurityType(BoolType(), BOT)
      case ASTUnitLit(_) => SecurityType(CmdType(), BOT)
      case ASTId(name, _) => env.lookup(name)
      case ASTIf(e1, e2, e3, _) => conditional(e1, e2, e3)
      case ASTLet(id, declared, e1, e2, _) => let(id, declared, e1, e2)
      case ASTLambda(arg, body, _, _) => lambda(arg, body)
      case ASTApp(fun, arg, _) => application(fun, arg)
      // Primitives
      case ASTAdd(e1, e2, _) => operation(IntType(), e1, e2)
      case ASTSub(e1, e2, _) => operation(IntType(), e1, e2)
      case ASTMul(e1, e2, _) => operation(IntType(), e1, e2)
      case ASTDiv(e1, e2, _) => operation(IntType(), e1, e2)
      case ASTAnd(e1, e2, _) => operation(BoolType(), e1, e2)
      case ASTOr(e1, e2, _) => operation(BoolType(), e1, e2)
      case ASTNot(e1, _) => operation(BoolType(), e1)
      case ASTEqual(e1, e2, _) => equal(e1, e2)
      // Objects
      case ASTRecord(fields, _) => record(fields)
      case ASTFieldAccess(rec, field, _) => fieldAccess(rec, field)
      // References
      case ref @ ASTRef(e1, _, _) =>
        ref.t = typecheck(e1)
        SecurityType(RefType(ref.t), BOT)
      case ASTDeref(e1, _) =>
        val (stype, label) = referenced(e1)
        raise(stype, label)
      case ASTAssign(e1, e2, _) => assign(e1, e2)
      // Collections
      case ASTCollection(elements, _) =>
        val types = elements.map(typecheck)
        if (types.exists(!_.isEquals(types.head))) throw IllegalCollectionException()
        SecurityType(CollectionType(types.head), BOT)
      case ASTEmpty(written) =>
        val t = resolve(written)
        wellFormed(t, Set.empty)
        // The written type must be a collection
        elementsOf(t)
        t
      case ASTCons(e1, e2, _) =>
        val head = typecheck(e1)
        val element = elementsOf(typecheck(e2))
        if (!head.isEquals(element)) throw IllegalCollectionException()
        SecurityType(CollectionType(element), BOT)
      case ASTFirst(e1, _) => elementsOf(typecheck(e1))
      case ASTForeach(x, e1, y, declared, e2, e3, _) => foreach(x, e1, y, declared, e2, e3)
      // Casts
      case ASTUpCast(e1, castType, _) => upCast(e1, castType)
      case ASTDownCast(e1, castLabel, _) =>
        if (!lattice.canFlow(pc, castLabel)) throw InsecureCastException(pc, castLabel)
        SecurityType(typecheck(e1).getType, castLabel)
      // Type definitions
      case ASTTypeDef(name, ttype, e1) =>
        val defined = typeDefinition(name, ttype)
        typeDefs = typeDefs.beginScope()
        typeDefs.assoc(name, defined)
        val t = typecheck(e1)
        typeDefs = typeDefs.endScope()
        t
      // Global definitions and clear stand only at the top of a program
      case _ => throw UnexpectedErrorExpection()
    }
    store(e, t)
    log(e, t)
    t
  }

  /**
   * Keeps t in the node's astType.
   */
  private def store(e: AST, t: SType): Unit = e match {
    case n: ASTNumLit => n.astType = t
    case n: ASTBoolLit => n.astType = t
    case n: ASTUnitLit => n.astType = t
    case n: ASTId => n.astType = t
    case n: ASTIf => n.astType = t
    case n: ASTLet => n.astType = t
    case n: ASTGLet => n.astType = t
    case n: ASTLambda => n.astType = t
    case n: ASTApp => n.astType = t
    case n: ASTAdd => n.astType = t
    case n: ASTSub => n.astType = t
    case n: ASTMul => n.astType = t
    case n: ASTDiv => n.astType = t
    case n: ASTAnd => n.astType = t
    case n: ASTOr => n.astType = t
    case n: ASTNot => n.astType = t
    case n: ASTEqual => n.astType = t
    case n: ASTRecord => n.astType = t
    case n: ASTFieldAccess => n.astType = t
    case n: ASTRef => n.astType = t
    case n: ASTDeref => n.astType = t
    case n: ASTAssign => n.astType = t
    case n: ASTCollection => n.astType = t
    case n: ASTEmpty => n.astType = t
    case n: ASTCons => n.astType = t
    case n: ASTFirst => n.astType = t
    case n: ASTForeach => n.astType = t
    case n: ASTUpCast => n.astType = t
    case n: ASTDownCast => n.astType = t
    // ASTTypeDef and ASTGlobalTypeDef have no astType, and clear has no type
    case ASTTypeDef(_, _, _) | ASTGlobalTypeDef(_, _) | ASTClearDef(_) =>
  }

  private def log(e: AST, t: SType): Unit =
    debugLog.foreach(_.write(e.getClass.getSimpleName + ": " + printer.printType(t) + "\n"))

  /**
   * Checks that every operand has the given type, whatever its label.
   *
   * @return the given type, labelled with the join of the operands' labels.
   */
  private def operation(expected: Type, operands: AST*): SType = {
    var label = BOT
    operands.foreach(operand => {
      val t = typecheck(operand)
      if (!t.getType.isEquals(expected)) throw IllegalOperandsException(expected, t)
      label = lattice.join(label, t.getLabel)
    })
    SecurityType(expected, label)
  }

  private def equal(e1: AST, e2: AST): SType = {
    val t1 = typecheck(e1)
    val t2 = typecheck(e2)
    if (!t1.getType.isEquals(t2.getType)) throw EqualTypesException(t1.getType, t2.getType)
    if (!t1.getType.isEquals(IntType()) && !t1.getType.isEquals(BoolType()))
      throw IllegalEqualOperandsException(List("int", "bool"), t1)
    SecurityType(BoolType(), lattice.join(t1.getLabel, t2.getLabel))
  }

  /**
   * The branches are checked under pc joined with the condition's label. A null e3 means no else
   * branch.
   */
  private def conditional(e1: AST, e2: AST, e3: AST): SType = {
    val cond = typecheck(e1)
    if (!cond.getType.isEquals(BoolType())) throw IllegalOperandsException(BoolType(), cond)
    val thenType = underContext(cond.getLabel)(typecheck(e2))
    if (e3 == null) SecurityType(CmdType(), cond.getLabel)
    else {
      val elseType = underContext(cond.getLabel)(typecheck(e3))
      if (!thenType.getType.isEquals(elseType.getType)) throw IllegalBranchesTypeException(thenType, elseType)
      SecurityType(thenType.getType, lattice.join(lattice.join(thenType.getLabel, elseType.getLabel), cond.getLabel))
    }
  }

  /**
   * Runs check with pc raised by label.
   */
  private def underContext(label: SecurityLabel)(check: => SType): SType = {
    val outerPc = pc
    pc = lattice.join(pc, label)
    val t = check
    pc = outerPc
    t
  }

  /**
   * Runs check in a new scope with the given names bound.
   */
  private def inScope(bindings: Seq[(String, SType)])(check: => SType): SType = {
    env = env.beginScope()
    bindings.foreach(b => env.assoc(b._1, b._2))
    val t = check
    env = env.endScope()
    t
  }

  /**
   * A null declared type means that x takes e1's type.
   */
  private def let(x: String, declared: SType, e1: AST, e2: AST): SType = {
    if (env.contains(x)) throw LetNameAlreadyExistsException(x)
    val bound =
      if (declared == null) typecheck(e1)
      else {
        val t = resolve(declared)
        wellFormed(t, Set.empty)
        val t1 = typecheck(e1)
        if (!fits(t1, t)) throw DiffersFromDeclaredTypeException(t, t1)
        t
      }
    inScope(Seq((x, bound)))(typecheck(e2))
  }

  private def lambda(params: List[(String, SType)], body: AST): SType = {
    val declared = params.map(p => (p._1, resolve(p._2)))
    wellFormedInOrder(declared, Set.empty)
    val bodyType = inScope(declared)(typecheck(body))
    SecurityType(DependentFunctionType(declared, bodyType, pc), BOT)
  }

  /**
   * Each argument must fit its parameter's type as the earlier arguments left it. An argument whose
   * parameter is named in a later parameter's labels or in the return type's is substituted there,
   * so it must be pure: a literal or an identifier.
   */
  private def application(fun: AST, args: List[AST]): SType = typecheck(fun) match {
    case SecurityType(DependentFunctionType(params, rtype, pcLabel), label) =>
      if (args.size != params.size) throw IllegalNumberOfArgsException()
      val callLabel = lattice.join(pc, label)
      if (!lattice.canFlow(callLabel, pcLabel)) throw InsecureFlowException(callLabel, pcLabel)
      var rest = params
      var result = rtype
      args.foreach(arg => {
        val (x, expected) = rest.head
        rest = rest.tail
        val found = typecheck(arg)
        if (!fits(found, expected)) throw ArgDiffersFromDeclaredTypeException(expected, found)
        if (rest.exists(p => mentions(p._2, x)) || mentions(result, x)) {
          val value = pureValue(arg).getOrElse(throw ConstraintNotWellFormedException(arg))
          rest = rest.map(p => (p._1, p._2.subst(x, value)))
          result = result.subst(x, value)
        }
      })
      raise(result, label)
    case _ => throw UnexpectedErrorExpection()
  }

  /**
   * Each field's value must fit its declared type once the earlier fields whose values are pure
   * are substituted there.
   */
  private def record(fields: List[(String, SType, AST)]): SType = {
    var names = Set.empty[String]
    var values: List[(String, Any)] = List.empty
    val declared = fields.map { case (f, ttype, e) =>
      val t = resolve(ttype)
      wellFormed(t, names)
      val expected = values.foldLeft(t)((s, v) => s.subst(v._1, v._2))
      val found = typecheck(e)
      if (!fits(found, expected)) throw DiffersFromDeclaredTypeException(expected, found)
      pureValue(e).foreach(v => values ::= (f, v))
      names += f
      (f, t)
    }
    SecurityType(DependentSumType(declared, BOT), BOT)
  }

  private def fieldAccess(rec: AST, field: String): SType = {
    val t = typecheck(rec)
    val fieldType = t.getType match {
      case DependentSumType(fields, _) => fields.find(_._1 == field).map(_._2)
      case _ => None
    }
    raise(fieldType.getOrElse(throw FieldNotFoundException(field)), t.getLabel)
  }

  /**
   * @return the type that the reference e holds, and e's own label.
   */
  private def referenced(e: AST): (SType, SecurityLabel) = typecheck(e) match {
    case SecurityType(RefType(stype), label) => (stype, label)
    case _ => throw UnexpectedErrorExpection()
  }

  /**
   * What depends on the context, the reference or the value must not reach a lower label.
   */
  private def assign(e1: AST, e2: AST): SType = {
    val (stype, label) = referenced(e1)
    val found = typecheck(e2)
    if (!found.getType.isEquals(stype.getType)) throw DiffersFromDeclaredTypeException(stype, found)
    val from = lattice.join(lattice.join(pc, label), found.getLabel)
    if (!lattice.canFlow(from, stype.getLabel)) throw InsecureFlowException(from, stype.getLabel)
    SecurityType(CmdType(), BOT)
  }

  private def elementsOf(t: SType): SType = t.getType match {
    case CollectionType(elements) => elements
    case _ => throw IllegalCollectionException()
  }

  /**
   * The body is checked with x bound to each element and y to the accumulated value, under pc
   * raised by the collection's label.
   */
  private def foreach(x: String, e1: AST, y: String, declared: SType, e2: AST, e3: AST): SType = {
    val collection = typecheck(e1)
    val element = elementsOf(collection)
    val t = resolve(declared)
    val initial = typecheck(e2)
    if (!fits(initial, t)) throw DiffersFromDeclaredTypeException(t, initial)
    val body = inScope(Seq((x, element), (y, t)))(underContext(collection.getLabel)(typecheck(e3)))
    if (!fits(body, t)) throw DiffersFromDeclaredTypeException(t, body)
    t
  }

  private def upCast(e: AST, castType: SType): SType = {
    val t = resolve(castType)
    val found = typecheck(e)
    if (!found.getType.isEquals(t.getType)) throw DiffersFromDeclaredTypeException(t, found)
    if (!lattice.canFlow(found.getLabel, t.getLabel)) throw Unable2RaiseLabelException(found.getLabel, t.getLabel)
    t
  }

  /**
   * @return the resolved, well formed type that the new type name stands for.
   */
  private def typeDefinition(name: String, ttype: SType): SType = {
    if (typeDefs.contains(name)) throw TypeDefinitionNameAlreadyExistsException(name)
    val defined = resolve(ttype)
    wellFormed(defined, Set.empty)
    defined
  }

  /**
   * @return t with its label joined with label.
   */
  private def raise(t: SType, label: SecurityLabel): SType = SecurityType(t.getType, lattice.join(t.getLabel, label))

  /**
   * The value that a literal or an identifier stands for in a label index.
   */
  private def pureValue(e: AST): Option[Any] = e match {
    case ASTNumLit(n, _) => Some(n)
    case ASTBoolLit(bool, _) => Some(bool)
    case ASTId(name, _) => Some(name)
    case _ => None
  }

  /**
   * True when an index in t's labels names x, so that substituting x changes t.
   */
  private def mentions(t: SType, x: String): Boolean = !t.subst(x, true).isEquals(t)

  /**
   * t fits expected when the two are the same type but for their outer labels, and t's label can
   * flow to expected's.
   */
  private def fits(t: SType, expected: SType): Boolean =
    t.getType.isEquals(expected.getType) && lattice.canFlow(t.getLabel, expected.getLabel)

  /**
   * Replaces each NamedType in t with its definition.
   */
  private def resolve(t: SType): SType = t match {
    case NamedType(name) =>
      if (!typeDefs.contains(name)) throw TypeNameNotFoundException(name)
      typeDefs.lookup(name)
    case SecurityType(ttype, label) =>
      val resolved = ttype match {
        case RefType(stype) => RefType(resolve(stype))
        case CollectionType(elements) => CollectionType(resolve(elements))
        case DependentFunctionType(param, rtype, pcLabel) =>
          DependentFunctionType(param.map(p => (p._1, resolve(p._2))), resolve(rtype), pcLabel)
        case DependentSumType(fields, recLabel) => DependentSumType(fields.map(f => (f._1, resolve(f._2))), recLabel)
        case other => other
      }
      SecurityType(resolved, label)
  }

  /**
   * Every identifier index in t's labels must name a bound variable or one of names: the earlier
   * parameters of a Pi or the earlier fields of a Sigma, while the return type sees all parameters.
   */
  private def wellFormed(t: SType, names: Set[String]): Unit = {
    def bound(label: SecurityLabel, scope: Set[String]): Boolean =
      label.getDependencies().flatten.forall(x => scope.contains(x) || env.contains(x))

    if (!bound(t.getLabel, names)) throw TypeNotWellFormedException(t)
    t.getType match {
      case RefType(stype) => wellFormed(stype, names)
      case CollectionType(elements) => wellFormed(elements, names)
      case DependentFunctionType(param, rtype, pcLabel) =>
        val scope = wellFormedInOrder(param, names)
        if (!bound(pcLabel, scope)) throw TypeNotWellFormedException(t)
        wellFormed(rtype, scope)
      case DependentSumType(fields, _) => wellFormedInOrder(fields, names)
      case _ =>
    }
  }

  /**
   * Checks each declared type with the names declared before it in scope.
   *
   * @return names with all the declared names added.
   */
  private def wellFormedInOrder(declared: Seq[(String, SType)], names: Set[String]): Set[String] =
    declared.foldLeft(names)((scope, d) => {
      wellFormed(d._2, scope)
      scope + d._1
    })
}
