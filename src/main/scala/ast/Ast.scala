/*
 * Defines the sealed family of syntax-tree nodes that the rest of the program builds and matches
 * on. Because the trait is sealed, every node type must be declared in this file, so matches over
 * AST can be checked for exhaustiveness. All nodes except the two type-definition nodes carry a
 * mutable astType field, so a type can be assigned to a node in place after the tree is built.
 */
package ast

import type_system.{SType, SecurityLabel}

//AST
sealed trait AST
case class ASTForeach(x: String, e1: AST, y: String, t: SType, e2: AST, e3: AST, var astType: SType) extends AST
case class ASTAdd(e1: AST, e2: AST, var astType: SType) extends AST
case class ASTSub(e1: AST, e2: AST, var astType: SType) extends AST
case class ASTMul(e1: AST, e2: AST, var astType: SType) extends AST
case class ASTDiv(e1: AST, e2: AST, var astType: SType) extends AST
case class ASTAnd(e1: AST, e2: AST, var astType: SType) extends AST
case class ASTOr(e1: AST, e2: AST, var astType: SType) extends AST
/**
 * Each argument pairs a name with its declared type, and bodytype is a declared result held
 * separately from astType.
 */
case class ASTLambda(arg:List[(String,SType)], body:AST, bodytype:SType,  var astType: SType) extends AST
case class ASTApp(fun:AST, arg:List[AST], var astType: SType) extends AST
case class ASTLet(id: String,t: SType,e1:AST,e2:AST, var astType: SType) extends AST
case class ASTGLet(id: String,e1:AST, var astType: SType) extends AST
case class ASTNumLit(n:Int, var astType: SType) extends AST
case class ASTUnitLit(var astType: SType) extends AST
case class ASTBoolLit(bool:Boolean, var astType: SType) extends AST
case class ASTId(name:String, var astType: SType) extends AST
case class ASTIf(e1:AST,e2:AST,e3:AST, var astType: SType) extends AST
case class ASTNot(e:AST, var astType: SType) extends AST
case class ASTEqual(e1:AST, e2:AST, var astType: SType) extends AST
/**
 * Each field is a triple of name, declared type and value expression.
 */
case class ASTRecord(fields:List[(String, SType,AST)], var astType: SType) extends AST
case class ASTUpCast(e:AST, castType:SType, var astType: SType) extends AST
/**
 * Unlike ASTUpCast, which targets a full SType, this node carries only a SecurityLabel.
 */
case class ASTDownCast(e:AST, castLabel: SecurityLabel, var astType: SType) extends AST
case class ASTFieldAccess(rec:AST, field:String, var astType: SType) extends AST
case class ASTClearDef(var astType: SType) extends AST
/**
 * This node and ASTGlobalTypeDef have no astType field; only this one has a body expression e.
 */
case class ASTTypeDef(name:String,ttype:SType,e:AST) extends AST
case class ASTGlobalTypeDef(name:String,ttype:SType) extends AST
/**
 * Both t and astType are vars, so either can be reassigned after construction.
 */
case class ASTRef(e:AST, var t:SType, var astType: SType) extends AST
case class ASTDeref(e:AST, var astType: SType) extends AST
case class ASTAssign(e1:AST, e2:AST, var astType: SType) extends AST
case class ASTCons(e1:AST, e2:AST, var astType: SType) extends AST
case class ASTFirst(e:AST, var astType: SType) extends AST
case class ASTEmpty(var astType: SType) extends AST
case class ASTCollection(e:List[AST], var astType: SType) extends AST
