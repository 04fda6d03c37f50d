/*
 * Identifiers are kept in scoped environments, a chain of mutable Env frames ending in an
 * EmptyEnv. beginScope pushes a frame linked to the current one and endScope returns the previous
 * frame, so callers must keep the environment returned. Lookups search from the innermost frame
 * outward, and g_assoc writes to the outermost Env.
 */
package type_system

import scala.collection.immutable.TreeMap
import exceptions._

sealed trait IEnv[T] {
  def isEmpty: Boolean
  def lookup(id: String): T
  def rewind(): IEnv[T]
  def g_assoc(id: String, value: T): Unit
  def assoc(id: String, value: T): Unit
  def update(id: String, value: T): Unit
  def beginScope(): IEnv[T]
  def endScope(): IEnv[T]
  def contains(id: String): Boolean
}

class EmptyEnv[T] extends IEnv[T] {
  def isEmpty: Boolean = true

  def rewind(): IEnv[T] = this
  def g_assoc(id: String, value: T): Unit = this
  def assoc(id: String, value: T): Unit = this

  def lookup(id: String) = {
    throw new IdentifierNotDeclaredException(id)
  }
  def update(id: String, value: T): Unit = this
  
  // When we enter into a new scope, we construct a new, empty one
  def beginScope(): Env[T] = new Env(this)

  // An empty environment cannot end
  def endScope(): EmptyEnv[T] = this

  def contains(id: String): Boolean = false
}

class Env[T](prev: IEnv[T]) extends IEnv[T] {
  var identifiers: Map[String, T] = TreeMap[String, T]()

  var previous: IEnv[T] = prev
  
  def isEmpty(): Boolean = false

  /**
   * Walks back to the outermost Env, the one whose previous is the EmptyEnv, where global names
   * are bound.
   */
  def rewind(): IEnv[T] = if (previous.isEmpty) this else previous.rewind()

  def g_assoc(id: String, value: T): Unit = {
    // Only the outermost frame is checked, so a name bound in an inner scope does not block a
    // global binding.
    if (this.rewind().contains(id)) throw new GlobalLetNameAlreadyExistsException(id)
    this.rewind().assoc(id, value)
  }

  def assoc(id: String, value: T): Unit = {
    identifiers += (id -> value)
  }

  def lookup(id: String) = {
    if (identifiers.contains(id)) identifiers(id) else previous.lookup(id)
  }

  def contains(id: String): Boolean = {
    if (identifiers.contains(id)) true else previous.contains(id)
  }

  /**
   * Changes only this frame; a binding of the same id in an outer frame stays and is shadowed.
   */
  def update(id: String, value: T): Unit = {
    identifiers -= (id)
    identifiers += (id -> value)
  }

  def beginScope(): IEnv[T] = new Env(this)

  def endScope(): IEnv[T] = previous
}
