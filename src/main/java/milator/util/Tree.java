package milator.util;

import java.util.Enumeration;

/**
 * Tree that can hold several roots; makeNewTree returns the only shown implementation, and nodes
 * come from makeTreeNode.
 */
public abstract class Tree
{
 /**
  * node structure is opaque as it is implementation specific
  */
 public interface TreeNode
 {
  boolean isLeaf();
  int getNumChildren();
  Enumeration getChildrenVI();
  TreeNode getChildAt(int i);
  /**
   * Adds a child
   *
   * @param node
   * @throws IllegalStateException if child is called on a leaf
   */
  void addChild(TreeNode node) throws IllegalStateException;

  void setData(Object o);
  Object getData();
 }

 public static Tree makeNewTree()
 {
  return new TreeImpl();
 }

 public abstract Enumeration getRootVI();
 public abstract int getNumRoots();
 public abstract TreeNode getRootAt(int i);

 public abstract void addRoot(Tree.TreeNode root);
 /**
  * Whether a node is a leaf is fixed here and cannot change later.
  */
 public abstract Tree.TreeNode makeTreeNode(boolean isLeaf);
}
