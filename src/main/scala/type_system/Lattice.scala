package type_system

import scalax.collection.Graph
import scalax.collection.GraphEdge.DiEdge
import scalax.collection.GraphPredef.EdgeLikeIn

import ast.PrettyPrinter
import exceptions.UnexistantLabelException

class SecurityLattice(nodes: List[SecurityLabel], edges: List[DiEdge[SecurityLabel]], assertions: List[(Seq[String], SecurityLabel, SecurityLabel)]) {
  private val lattice_graph = Graph.from(nodes, edges)
  /**
   * TOP and BOT with no indexes bound the graph.
   */
  private val lattice = new LatticeGraph[SecurityLabel, DiEdge, lattice_graph.type](lattice_graph, SecurityLabel("TOP", List()), SecurityLabel("BOT", List()))

  private def getLabelNode(lab: SecurityLabel): lattice.graph.NodeT = {
    try {
      lattice.getNode(lab)
    } catch {
      // Labels absent from the graph are reported as UnexistantLabelException.
      case e: NoSuchElementException => throw UnexistantLabelException(lab)
    }
  }

  def printLatticeAssertions: List[Unit] = {
    val print = new PrettyPrinter()
    assertions.map(x => println("forall " + x._1.mkString(", ") + " " + print.printLabel(x._2) + " ~ " + print.printLabel(x._3)))
  }

  def canFlow(l1: SecurityLabel, l2: SecurityLabel): Boolean = {
    val SecurityLabel(lab1, indexes1) = l1
    val SecurityLabel(lab2, indexes2) = l2
    // If label1 are the bottom label it can flow to label2.
    if (lab1 == "BOT") true
    // Otherwise if label2 are the top it can flow as well
    else if (lab2 == "TOP") true
    // Every label flows to itself
    else if (l1.isEquals(l2)) true
    // Between two nodes of the lattice graph, a path decides
    else if (nodes.contains(l1) && nodes.contains(l2)) lattice.lessThan(getLabelNode(l1), getLabelNode(l2))
    else if (lab1 == lab2 && (indexes1.count(x => x.isInstanceOf[BotIndex]) == indexes1.size || indexes2.count(x => x.isInstanceOf[TopIndex]) == indexes2.size)) true
    // Otherwise you need to check the method assertion
    else assertions.exists { case (vars, assertionLabel1, assertionLabel2) =>
      // An assertion applies only when both base labels match its two labels; its indexes are then
      // matched position by position.
      if (lab1 ==  assertionLabel1.label && lab2 == assertionLabel2.label) {
        var varValue = Map[String, Index]()
        var result = true
        for (y <- vars) {
          // Zipping stops at the shorter index list, so surplus indexes on either side are never
          // checked.
          for ((assertionIndex, label1Index) <- assertionLabel1.indexes.zip(indexes1))
            // A bound variable records the index found at that position of l1; "_" matches
            // anything; a position of another of the assertion's variables waits for that variable's
            // turn; any other assertion index must equal l1's index.
            if (assertionIndex.isEquals(FieldOrVarIndex(y))) varValue = varValue.+(y -> label1Index)
            else if (assertionIndex.isEquals(FieldOrVarIndex("_"))) {}
            else if (vars.exists(v => assertionIndex.isEquals(FieldOrVarIndex(v)))) {}
            else if (assertionIndex.isEquals(label1Index)) {}
            else result = false
        }
        for (y <- vars) {
          for ((assertionIndex, label2Index) <- assertionLabel2.indexes.zip(indexes2)) {
            if (assertionIndex.isEquals(FieldOrVarIndex(y))) {
              // A variable bound from l1 must carry the same index in l2, so with "forall x A[x] ~
              // B[x]", A[1] flows to B[1] but not to B[2].
              if (varValue.contains(y) && !label2Index.isEquals(varValue(y))) result = false
            }
            else if (assertionIndex.isEquals(FieldOrVarIndex("_"))) {}
            else if (vars.exists(v => assertionIndex.isEquals(FieldOrVarIndex(v)))) {}
            else if (assertionIndex.isEquals(label2Index)) {}
            else result = false
          }
        }
        result
      }
      else false
    }
  }

  // Find the label which is the join between the two
  def join(l1: SecurityLabel, l2: SecurityLabel): SecurityLabel = {
    if (l1.isEquals(l2)) return l1
    val SecurityLabel(lab1, indexes1) = l1
    val SecurityLabel(lab2, indexes2) = l2
    if (lab1 == lab2) {
      // Keep equal indexes, differing ones become TopIndex
      var indexes: Seq[Index] = Seq()
      // Same base label: equal indexes are kept, and differing ones become TopIndex, so A[1,2]
      // join A[1,3] gives A[1,TOP].
      for ((i1, i2) <- indexes1.zip(indexes2)) {
        if (i1.isEquals(i2)) indexes = indexes :+ i1
        else indexes = indexes :+ TopIndex()
      }
      SecurityLabel(lab1, indexes.toList)
    }
    else if (lab1.equals("TOP") || lab2.equals("BOT") || canFlow(l2, l1)) l1
    else if (lab1.equals("BOT") || lab2.equals("TOP") || canFlow(l1, l2)) l2
    // Two nodes of the lattice graph that cannot flow either way join to their least upper bound.
    else if (nodes.contains(l1) && nodes.contains(l2)) lattice.join(getLabelNode(l1), getLabelNode(l2)).toOuter
    else
      // Other labels with different bases that cannot flow either way join to the unindexed TOP.
      SecurityLabel("TOP", List())
  }

  def meet(l1: SecurityLabel, l2: SecurityLabel): SecurityLabel = {
    if (l1.isEquals(l2)) return l1
    val SecurityLabel(lab1, indexes1) = l1
    val SecurityLabel(lab2, indexes2) = l2
    if (lab1 == lab2) {
      // Keep equal indexes, differing ones become BotIndex
      var indexes: Seq[Index] = Seq()
      for ((i1, i2) <- indexes1.zip(indexes2)) {
        if (i1.isEquals(i2)) indexes = indexes :+ i1
        else indexes = indexes :+ BotIndex()
      }
      SecurityLabel(lab1, indexes.toList)
    }
    else if (lab1.equals("TOP") || lab2.equals("BOT") || canFlow(l2, l1)) l2
    else if (lab1.equals("BOT") || lab2.equals("TOP") || canFlow(l1, l2)) l1
    // Two nodes of the lattice graph that cannot flow either way meet at their greatest lower bound.
    else if (nodes.contains(l1) && nodes.contains(l2)) lattice.meet(getLabelNode(l1), getLabelNode(l2)).toOuter
    else
      // Other labels with different bases that cannot flow either way meet at the unindexed BOT.
      SecurityLabel("BOT", List())
  }
}

/* Class that represent a graph that is a bounded lattice */
private final class LatticeGraph[N, E[X] <: EdgeLikeIn[X], G <: Graph[N, E]](val graph: G, topNode: N, botNode: N) {
  import scala.collection.Set
  import scalax.collection.GraphPredef._

  def getNode(outer: N): graph.NodeT =
    graph.get(outer)

  def lessThan(nodeA: graph.NodeT, nodeB: graph.NodeT): Boolean =
    nodeA.pathTo(nodeB).isDefined

  private def allPathsTo(node: graph.NodeT, goal: graph.NodeT): Set[List[graph.NodeT]] =
    allPathsToAux(node, goal).map(l => node :: l)

  private def allPathsToAux(node: graph.NodeT, goal: graph.NodeT): Set[List[graph.NodeT]] =
    if (node.pathTo(goal).isEmpty) Set()
    else if (node == goal) Set(Nil)
    else node.diSuccessors.flatMap(x => allPathsToAux(x, goal).map(l => x :: l))

  def join(nodeA: graph.NodeT, nodeB: graph.NodeT): graph.NodeT =
    if (nodeA.isPredecessorOf(nodeB)) nodeB
    else if (nodeB.isPredecessorOf(nodeA)) nodeA
    else {
      val toNode = getNode(topNode)
      val pathsA = allPathsTo(nodeA, toNode)
      val pathsB = allPathsTo(nodeB, toNode)
      // intersect keeps x's order, so each head is the first node on A's path also on B's path.
      val commonPaths = for (x <- pathsA; y <- pathsB) yield x.intersect(y)
      val leastElements = commonPaths.map(x => x.head)
      var lub = toNode
      for (x <- leastElements) {
        // A candidate is kept only if it reaches every candidate; the last such one wins, and top
        // is the default.
        if (!leastElements.map(y => x.pathTo(y)).exists(_.isEmpty)) lub = x
      }
      lub
    }

  private def allPathsFrom(node: graph.NodeT, from: graph.NodeT): Set[List[graph.NodeT]] =
    allPathsFromAux(node, from).map(l => node :: l)

  private def allPathsFromAux(node: graph.NodeT, from: graph.NodeT): Set[List[graph.NodeT]] =
    if (getNode(from).pathTo(node).isEmpty) Set()
    else if (node == from) Set(Nil)
    else node.diPredecessors.flatMap(x => allPathsFromAux(x, from).map(l => x :: l))

  def meet(nodeA: graph.NodeT, nodeB: graph.NodeT): graph.NodeT =
    if (nodeA.isPredecessorOf(nodeB)) nodeA
    else if (nodeB.isPredecessorOf(nodeA)) nodeB
    else {
      val pathsA = allPathsFrom(nodeA, getNode(botNode))
      val pathsB = allPathsFrom(nodeB, getNode(botNode))
      val commonPaths = for (x <- pathsA; y <- pathsB) yield x.intersect(y)
      val greaterElements = commonPaths.map(x => x.head)
      var glb = getNode(botNode)
      for (x <- greaterElements) {
        // A candidate is kept only if every candidate reaches it; bottom is the default.
        if (!greaterElements.map(_.pathTo(x)).exists(_.isEmpty)) glb = x
      }
      glb
    }

  final implicit class LatticeNode(node: graph.NodeT)
}
