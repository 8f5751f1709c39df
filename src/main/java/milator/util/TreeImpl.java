/*
 * Vector-backed Tree in which roots and children are kept in insertion order and nodes are built
 * by makeTreeNode as either leaf or non-leaf, both sharing one data slot. Vectors are created only
 * on the first add, so an empty tree or node reports zero entries, returns null enumerations, and
 * returns null for any index. Leaf nodes reject children with IllegalStateException, and nodes
 * keep no link to their parent.
 */
package milator.util;

import java.util.Enumeration;
import java.util.Vector;

// Implementation of Tree
class TreeImpl extends Tree
{
 // --------------------------------- Internal node relationship classes -------------------------------
 private static class TreeNodeCommon
 {
  /**
   * Holds any payload the caller attaches; it starts as null.
   */
  private Object _data;
  public void setData(Object data) { _data = data; }
  public Object getData() { return _data; }

  public TreeNodeCommon() { _data = null; }
 }

 /**
  * A leaf always has zero children, so its getters return 0 or null.
  */
 private static class TreeNodeLeaf extends TreeNodeCommon implements TreeNode
 {
  public TreeNodeLeaf() {}

  @Override
  public int getNumChildren() { return 0; }

  @Override
  public Enumeration getChildrenVI() { return null; }

  @Override
  public TreeNode getChildAt(int i) { return null; }

  @Override
  public boolean isLeaf() { return true; }

  @Override
  public void addChild(TreeNode child) throws IllegalStateException
  {
   throw new IllegalStateException("TreeNodeLeaf.addChild should not be called.");
  }
 }

 private static class TreeNodeNonLeaf extends TreeNodeCommon implements TreeNode
 {
  /**
   * Null until the first addChild, which keeps childless non-leaf nodes cheap.
   */
  private Vector _childrenV;

  public TreeNodeNonLeaf() { _childrenV = null; }

  @Override
  public int getNumChildren() { return (_childrenV != null) ? _childrenV.size() : 0; }

  @Override
  public Enumeration getChildrenVI() { return _childrenV != null ? _childrenV.elements() : null; }

  @Override
  public boolean isLeaf() { return false; }

  @Override
  public TreeNode getChildAt(int i)
  {
   // An index out of range or a node with no children yields null rather than an exception.
   if ( ( _childrenV == null ) || ( i < 0 ) || (i >= _childrenV.size() ) )
    return null;
   return (TreeNode) _childrenV.elementAt(i);
  }

  @Override
  public void addChild(TreeNode child) throws IllegalStateException
  {
   if (_childrenV == null)
     _childrenV = new Vector();
   // Nothing checks for duplicates or for a child already held by another node.
   _childrenV.addElement(child);
  }
 }

 // --------------------------------- END Internal node relationship classes -------------------------------

 private Vector _rootV;

 // c'tor
 public TreeImpl()
 {
  _rootV = null;
 }

 @Override
 public Enumeration getRootVI() { return _rootV != null ? _rootV.elements() : null; }

 @Override
 public int getNumRoots() { return (_rootV != null) ? _rootV.size() : 0; }

 @Override
 public TreeNode getRootAt(int i)
 {
  if ( ( _rootV == null ) || ( i < 0 ) || (i >= getNumRoots() ) )
   return null;
  return (TreeNode) _rootV.elementAt(i);
 }

 @Override
 public TreeNode makeTreeNode(boolean isLeaf)
 {
  TreeNode treeNode;
  // Leafness is fixed when the node is created and cannot change afterward.
  if ( isLeaf )
   treeNode = new TreeNodeLeaf();
  else
   treeNode = new TreeNodeNonLeaf();
  return treeNode;
 }

 @Override
 public void addRoot(Tree.TreeNode root)
 {
  // Created on the first root added, matching the null checks in the getters.
  if (_rootV == null)
   _rootV = new Vector();
  _rootV.addElement(root);
 }

}
