/*
 * Builds small security lattices and checks canFlow, join and meet. It covers flows along edges,
 * flows through assertions over index variables, and flows of a label to itself.
 */
package type_system

import org.junit.Assert._
import org.junit.Test
import scalax.collection.GraphEdge.DiEdge

/**
 * Lattices made as LambdaDIFT.generateLatticeFromFile makes them: BOT and TOP, the ends of each
 * entry without variables as nodes and edges, and each entry with variables as an assertion.
 */
class SecurityLatticeTest {

  private def label(name: String, indexes: Index*) = SecurityLabel(name, indexes.toList)
  private val (bot, top, low, high, a, b) = (label("BOT"), label("TOP"), label("LOW"), label("HIGH"), label("A"), label("B"))
  /**
   * Nodes are BOT, TOP and the ends of every edge; each edge becomes a DiEdge. Each assertion is
   * (variable names, from label, to label).
   */
  private def lattice(edges: (SecurityLabel, SecurityLabel)*)(assertions: (Seq[String], SecurityLabel, SecurityLabel)*) =
    new SecurityLattice((Set(bot, top) ++ edges.flatMap(e => Seq(e._1, e._2))).toList, edges.map(e => DiEdge(e._1, e._2)).toList, assertions.toList)

  @Test def canFlowFollowsEdgesAssertionsAndItself(): Unit = {
    val (x, y) = (FieldOrVarIndex("x"), FieldOrVarIndex("y"))
    val doc = label("Doc", IntIndex(1))
    val flows = lattice(low -> high, doc -> low)(
      (Seq("x"), label("User", x), high), (Seq("x", "y"), label("Link", x, y), label("Link2", y, x)))
    assertTrue(flows.canFlow(low, high))
    assertTrue(flows.canFlow(doc, high))
    assertFalse(flows.canFlow(high, low))
    assertTrue(flows.canFlow(bot, low))
    assertTrue(flows.canFlow(label("User", IntIndex(1)), label("User", IntIndex(1))))
    assertTrue(flows.canFlow(label("User", IntIndex(1)), high))
    // Link(1, 2) matches with x = 1 and y = 2, so it may flow to Link2(2, 1) but not to Link2(1,
    // 2), as the next line checks.
    assertTrue(flows.canFlow(label("Link", IntIndex(1), IntIndex(2)), label("Link2", IntIndex(2), IntIndex(1))))
    assertFalse(flows.canFlow(label("Link", IntIndex(1), IntIndex(2)), label("Link2", IntIndex(1), IntIndex(2))))
    assertEquals(high, flows.join(low, high))
    assertEquals(low, flows.meet(low, high))
    assertEquals(low, flows.join(bot, low))
  }

  @Test def incomparableNodesJoinAndMeetInTheGraph(): Unit = {
    // A and B are incomparable. Their least upper bound is HIGH and their greatest lower bound is
    // LOW.
    val diamond = lattice(bot -> low, low -> a, low -> b, a -> high, b -> high, high -> top)()
    assertEquals(high, diamond.join(a, b))
    assertEquals(low, diamond.meet(a, b))
    assertEquals(high, diamond.join(low, high))
  }
}
