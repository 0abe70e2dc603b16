package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IContainer;
import melvotra.geometry.search.IResult;
import melvotra.util.LinkedIdentityHashMap;

/**
 * An R-Tree, by default a (2,4)-ARTree, which groups entries by the volume of their bounds and keeps
 * the bounding volume of every stored object cached in its leaves.
 * 
 * Allows any data objects to be stored in the leaves of the ARTree (which is independant of the 
 * volume type, can be anything (even itself), and simply tagged along for the ride). This implementation makes no move
 * to ensure both nodes are disjoint.
 */
public class ARTree<T,VolT extends ISearchVol> implements IContainer<T,VolT>, Serializable
{
	/**
	 * Every nested entry and node class is Serializable too, so a whole tree can be serialized
	 * with its data objects.
	 */
	private static final long serialVersionUID = -2674551795712987515L;

	/** the default value for min degree. */
	public static final int DEF_MIN_FILL = 2;
	/** the default value for max degree. */
	public static final int DEF_MAX_FILL = 4;

	/** identity map from stored object to the leaf node holding it. */
	private Map<T,RTreeNode<VolT>> d_nodeLookupMap;
	/** the root of the R-Tree. */
	private RTreeNode<VolT> d_root;
	/** the maximum number of slots for each branch. */
	private int d_maxFill;
	/** the minimum number of slots for each branch (order). */
	private int d_minFill;

	/** Create a default ARTree using the default (minFill,maxFill) = (2,4). */
	public ARTree()
	{
		this(DEF_MIN_FILL,DEF_MAX_FILL);
	}

	/** 
	 * Create a new ARTree with specific (minFill,maxFill).
	 * 
	 * @param minFill the minimum number of slots in RTree nodes.
	 * @param maxFill the maximum number of slots in RTree nodes.
	 */
	public ARTree(int minFill, int maxFill)
	{
		d_maxFill=maxFill;
		d_minFill=minFill;
		// A new tree starts as a single empty leaf. The root is a leaf until the first root split
		// in insert.
		d_root=new RTreeLeaf<VolT>(d_maxFill);
		// Identity keyed: two equal but distinct objects are tracked separately, and lookups rely
		// on ==.
		d_nodeLookupMap = newLookupMap();
	}

	/**
	 * Obtain the cached bounding volume of every object in the tree.
	 * 
	 * @return all the objects in this tree with their volumes, placed into a map oriented towards identity.
	 */
	public Map<T,VolT> getCachedBounds()
	{
		// The map is sized from the lookup map. It holds one entry per distinct object, so an
		// object inserted twice appears once, with the last box visited.
		Map<T,VolT> bounds=new LinkedIdentityHashMap<T,VolT>(d_nodeLookupMap.size());
		getCachedBounds(bounds,d_root);
		return bounds;
	}

	/** get all bounds within a certain node (for the getCachedBounds functionality). */
	private void getCachedBounds(Map<T,VolT> map, RTreeNode<VolT> node)
	{
		if (node.isLeaf())
		{
			RTreeLeaf<VolT> leaf=node.asLeaf();
			for(int m=0;m<leaf.d_numEntries;m++)
			{
				map.put(leaf.d_entry[m].<T>asLeaf().d_data, leaf.d_entry[m].d_box);
			}
			return;
		}
		RTreeBranch<VolT> branch=node.asBranch();
		for(int m=0;m<branch.d_numEntries;m++)
		{
			// Every entry of a branch is a BranchEntry, so the cast holds for any node where
			// isLeaf() is false.
			getCachedBounds(map,branch.d_entry[m].asBranch().d_child);
		}
	}

	/** obtain a new lookup map of the kind used internally by ARTree for this application. */
	private Map<T,RTreeNode<VolT>> newLookupMap()
	{
		return new IdentityHashMap<T,RTreeNode<VolT>>();
	}

	/**
	 * Check if this tree is empty.
	 * @return true if the root has no entries, else false.
	 */
    public boolean isEmpty()
    {
    	if (d_root.d_numEntries == 0)
    		return true;
    	return false;
    }

	/** @return Returns the minimum real degree for the tree. */
	public int getMinFill() { return d_minFill; }
	/** @return Returns the maximum real degree for the tree. */
	public int getMaxFill() { return d_maxFill; }

	/** Copies the node structure of this tree into clone, mapping the data objects through cloneMap. */
	protected void clone(ARTree<T,VolT> clone, Map<T,T> cloneMap)
	{
		// The clone's nodes are rebuilt with data mapped through cloneMap. Boxes are shared with
		// this tree, not cloned.
		clone.d_root=d_root.clone(cloneMap);
		// The lookup map of the clone is filled from the new structure, so it points at the
		// clone's leaves.
		clone.d_root.buildLookupMap(clone.d_nodeLookupMap);
	}

	/** Does nothing; the tree is always condensed immediately. */
	public void pauseCondensing() {}
	/** Does nothing; the tree is always condensed immediately. */
	public void resumeCondensing() {}

	/**
	 * Inserts the specified object into the R-Tree.  Note that the same
	 * object can be inserted into the R-Tree multiple times.
	 *
	 * @param box the bounding box of the object
	 * @param obj the object to insert
	 * @return true if the object was successfully inserted, else false.
	 */
	public boolean insert(VolT box, T obj)
	{
		// Invalid boxes are rejected before anything changes, so the tree and the lookup map stay
		// as they were.
		if (!box.isValid())
			return false;
		RTreeEntry<VolT> entry=new LeafEntry<T,VolT>(box,obj);

		// find the leaf this object should go into.
		RTreeNode<VolT> leaf=chooseLeaf(entry);

		// if leaf has space, can avoid splitting
		if(leaf.d_numEntries<d_maxFill)
		{
			// setEntry on a leaf also records obj in the lookup map, so the map points at the leaf
			// that now holds it.
			leaf.setEntry(leaf.d_numEntries++,entry,d_nodeLookupMap);
			// No sibling was created, so this only refreshes the parent boxes along the path up to
			// the root.
			adjustTree(leaf,null);
		}
		else
		{
			// split if the leaf is full
			RTreeNode<VolT> newLeaf=splitNode(leaf,entry);
			// propagate the split upwards (or lack thereof) 
			RTreeNode<VolT> newNode=adjustTree(leaf,newLeaf);
			// if we split the root into two parts, we need the branches to propagate upwards
			if(newNode!=null)
			{
				// calc new box, which contains old and new bounding boxes
				VolT b1=calcBox(d_root);
				// newNode is the split-off sibling of the old root, so the tree grows one level
				// here. This is the only place where depth increases on insert.
				VolT b2=calcBox(newNode);

				// create a new root node to hold the new branches
				RTreeNode<VolT> newRoot=new RTreeBranch<VolT>(d_maxFill);
				newRoot.setEntry(0,new BranchEntry<VolT>(b1,d_root),d_nodeLookupMap);
				newRoot.setEntry(1,new BranchEntry<VolT>(b2,newNode),d_nodeLookupMap);
				// A new root always starts with exactly two children: the old root and its
				// sibling.
				newRoot.d_numEntries=2;
				d_root=newRoot;
			}
		}
		return true;
	}


	/**
	 * Removes the specified object from the R-Tree.  Since the same
	 * object can be inserted into the R-Tree multiple times, only one
	 * instance is removed from the R-Tree.
	 *
	 * @param obj the object to remove
	 * @return true if the object was found and removed, else false
	 */
	public boolean remove(T obj)
	{
		// get the leaf containing obj
		RTreeNode leaf=d_nodeLookupMap.remove(obj);
		// Unknown objects return false and leave the tree unchanged.
		if(leaf==null)
			return false;
		// if no objects left, start with a fresh lookup map.
		if(d_nodeLookupMap.isEmpty())
			d_nodeLookupMap=newLookupMap();

		// find which entry in leaf corresponds to obj
		int i;
		for(i=0;i<leaf.d_numEntries;i++)
		{
			LeafEntry<T,VolT> leafentry=leaf.d_entry[i].asLeaf();
			// Matches by identity, the same rule the lookup map uses.
			if(leafentry.d_data==obj)
				break;
		}

		// delete entry and condense the tree
		leaf.removeEntry(i);
		// Underfull nodes on the path are detached here, and their entries are put back in at
		// their original levels.
		condenseTree(leaf);

		// shorten tree if we collapsed the root
		if(leaf!=d_root && d_root.d_numEntries==1)
		{
			RTreeNode tmp=d_root;
			d_root=d_root.asBranch().getChild(0);
			// The promoted child becomes the root, so its parent link must be null. getlevel and
			// the while loops that stop at d_root depend on this.
			d_root.d_parent=null;
			// Unlinks the old root from the promoted child.
			tmp.d_entry[0]=null;
			tmp.d_numEntries=0;
			tmp=null;
		}
		return true;
	}

	/** Clear all information out of the ARTree. */
    public void clear()
    {
    	d_root=new RTreeLeaf<VolT>(d_maxFill);
		d_nodeLookupMap = newLookupMap();
    }


	/** 
	 * An interface for ARTree's which need a custom test or query of grouping volumes. The test is assumed
	 * invariant on ancestors and mapped descendents so that search can be performed down the heirachy of the
	 * ARTree.
	 */
	public interface ITest<VolT 
	>
	{
		/** @return 0 for Containment.INSIDE, 1 for INTERSECTS, anything else for OUTSIDE. */
		public int testContainment(VolT bounds);
	}

	/**
	 * Receives the objects found by a search of the ARTree, marked as completely INSIDE the test or
	 * just INTERSECTING it.
	 */
	public interface IRTreeTestResult<T2>
	{
		/** @return true to continue the search, false to halt it. */
		boolean markInside(T2 object);
		/** @return true to continue the search, false to halt it. */
		boolean markIntersecting(T2 object);
	}

	private static class TestWrapper<VolT> implements melvotra.geometry.search.ITest<VolT>, Serializable
	{
		private static final long serialVersionUID = -1528907801002008438L;
		private final ITest<VolT> d_base;
		public TestWrapper(ITest<VolT> base)
		{
			d_base=base;
		}
		@Override
		public Containment test(VolT bounds)
		{
			int result=d_base.testContainment(bounds);
			switch(result)
			{
			case 0:
				return Containment.INSIDE;
			case 1:
				return Containment.INTERSECTS;
			default:
				return Containment.OUTSIDE;
			}
		}
	}

	private static class ResultWrapper<T2> implements IResult<T2>, Serializable
	{
		private static final long serialVersionUID = -1528907801002008439L;
		private final IRTreeTestResult<T2> d_base;
		
		public ResultWrapper(IRTreeTestResult<T2> base)
		{
			d_base=base;
		}
		@Override
		public void mark(T2 object, Containment ctmt) throws HaltException
		{
			switch(ctmt)
			{
			case INSIDE:
				// INSIDE objects are reported through markInside only.
				if (!d_base.markInside(object)) throw HaltException.INSTANCE;
				break;
			case INTERSECTS:
				if (!d_base.markIntersecting(object)) throw HaltException.INSTANCE;
			default:
			}
		}
		
	}
	
	/**
	 * Search the RTree, marking the exhaustive result for any objects that test as inside,
	 * or intersecting the specified test.
	 */
	public void find(ITest<VolT> test, IRTreeTestResult<? super T> result)
	{
		// Adapts the int-based test and the boolean result to the search interfaces. A false from
		// the result becomes a HaltException.
		find(new TestWrapper<VolT>(test), new ResultWrapper(result));
	}

	@Override
	public void find(melvotra.geometry.search.ITest<VolT> test, IResult<? super T> result)
	{
		try{
			// HaltException stops the recursion at any depth. It is caught here so a halted search
			// just returns.
			search(d_root,test,result);
		} catch (HaltException e) { /* stub for exit-condition */ }
	}

	/**
	 * Recursive search method, marking the objects below the node by their containment in the test.
	 */
	private static <T,VolT extends ISearchVol> void search(RTreeNode<VolT> tree, melvotra.geometry.search.ITest<VolT> test, IResult<? super T> result) throws HaltException
	{
		for(int i=0;i<tree.d_numEntries;i++)
		{
			//code to determine if to continue search
			Containment contain = test.test(tree.d_entry[i].d_box);

			switch (contain)
			{
			case INSIDE:
				if(tree.isLeaf())
				{
					LeafEntry<T,VolT> leaf=tree.d_entry[i].asLeaf();
					result.mark(leaf.d_data,Containment.INSIDE);
				}
				else
				{
					BranchEntry<VolT> branch=tree.d_entry[i].asBranch();
					// When a group box is fully inside, every object below it is inside as well,
					// so the subtree is reported without testing its boxes.
					getAllObjects(branch.d_child,result);
				}
				break;
			case INTERSECTS:
				if(tree.isLeaf())
				{
					LeafEntry<T,VolT> leaf=tree.d_entry[i].asLeaf();
					result.mark(leaf.d_data,Containment.INTERSECTS);
				}
				else
				{
					BranchEntry<VolT> branch=tree.d_entry[i].asBranch();
					// Only intersecting groups are descended. OUTSIDE entries prune their whole
					// subtree.
					search(branch.d_child,test,result);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void getAll(IResult<? super T> result)
	{
		try {
			getAllObjects(d_root,result);
		} catch (HaltException e) {}
	}

	/**
	 * Recursively marks every object below the node as INSIDE.
	 */
	private static <T,VolT extends ISearchVol> void getAllObjects(RTreeNode<VolT> tree, IResult<? super T> result) throws HaltException
	{
		// leaves mark their objects, branches recurse into their children
		if(tree.isLeaf())
		{
			for(int i=0;i<tree.d_numEntries;i++)
			{
				LeafEntry<T,VolT> entry=tree.d_entry[i].asLeaf();
				result.mark(entry.d_data, Containment.INSIDE);
			}
			return;
		}
		for(int i=0;i<tree.d_numEntries;i++)
		{
			BranchEntry<VolT> branch=tree.d_entry[i].asBranch();
			getAllObjects(branch.d_child,result);
		}
	}

	public VolT getBounds(VolT bb)
	{
		// d_root is never null here, since constructors and clear always set it. The result is
		// accumulated into the bb argument.
		if (d_root == null)
			return bb;
		for (int m=0;m<d_root.d_numEntries;m++)
		{
			// The union of the root's entry boxes equals the bounds of the whole tree. An empty
			// tree leaves bb unchanged.
			bb.add(d_root.d_entry[m].d_box);
		}
		return bb;
	}
	
	public VolT getBoundingBox(VolT bb)
	{
		return getBounds(bb);
	}

	/**
	 * Get the cached bounding volume for an object in the tree.
	 * 
	 * @param obj is the object which is used to query the tree, and the box is returned (or null if not found).
	 * @return the bounding volume for an object in the tree (or null if not found). 
	 */
	public VolT getBounds(T obj)
	{
		// The map holds one leaf per object. For an object inserted twice, only the copy in that
		// leaf is found.
		RTreeNode<VolT> node=d_nodeLookupMap.get(obj);
		if (node == null)
			return null;
		for(int i=0;i<node.d_numEntries;i++)
		{
			LeafEntry<T,VolT> leafentry=node.d_entry[i].asLeaf();
			if(leafentry.d_data==obj)
				return leafentry.d_box;
		}
		return null;
	}

	/**
	 * Finds the "depth" of a node in a R-tree, which is the length of
	 * the path from this node to the root.
	 */
	private static <VolT extends ISearchVol> int getlevel(RTreeNode<VolT> node)
	{
		// The root is at level 0, and a child is one deeper than its parent.
		int level=0;
		RTreeNode<VolT> p=node.d_parent;
		while(p!=null)
		{
			p=p.d_parent;
			level++;
		}
		return level;
	}

	/**
	 * This is static, so all trees share it during validate.
	 */
	private static int leaf_level;

	/**
	 * Validates the parent links of an R-tree and, with assertions enabled, that all the
	 * leaves are on the same level.  Returns 0 if a parent link is wrong, else 1.
	 */
	public int validate()
	{
		leaf_level=-1;
		return validate(d_root,0);
	}
	private static <VolT extends ISearchVol> int validate(RTreeNode<VolT> node, int level)
	{
		int lev=getlevel(node);
		assert(lev==level);
		if(node.isLeaf())
		{
			if(leaf_level==-1)
				leaf_level=lev;
			// All leaves must be at the same depth as the first leaf reached.
			assert(lev==leaf_level);
			return 1;
		}
		else
		{
			for(int i=0;i<node.d_numEntries;i++)
			{
				// Every child must point back to the branch that holds it. Split, condense and
				// clone all maintain these links.
				if(node.asBranch().getChild(i).d_parent!=node)
				{
					assert(false);
					return 0;
				}
				if(validate(node.asBranch().getChild(i),level+1)==0)
				{
					return 0;
				}
			}
			return 1;
		}
	}


	/** Count the objects stored in the leaves of the tree. */
	public int count()
	{
		return count(d_root);
	}
	private static int count(RTreeNode node)
	{
		if(node.isLeaf())
			return node.d_numEntries;
		else
		{
			int num=0;
			RTreeBranch branch=node.asBranch();
			for(int i=0;i<node.d_numEntries;i++)
			{
				num+=count(branch.getChild(i));
			}
			return num;
		}
	}

	/** Count the total nodes contained in the tree. */
	public int countNodes()
	{
		return countNodes(d_root);
	}
	private static int countNodes(RTreeNode node)
	{
		if(node.isLeaf())
			return 1;
		else
		{
			int num=1;
			RTreeBranch branch=node.asBranch();
			for(int i=0;i<node.d_numEntries;i++)
			{
				num+=countNodes(branch.getChild(i));
			}
			return num;
		}
	}



	// private insertion methods

	/**
	 * Select a leaf node in which to place a new index entry E.
	 */
	private RTreeNode chooseLeaf(RTreeEntry entry)
	{
		RTreeNode node=d_root;
		while(node.isLeaf()==false)
		{
			//find the branch entry which subtree needs least enlargement
			double minAreaChange=Double.MAX_VALUE;
			// resolve any ambiguities by choosing the entry with the rectangle of smallest area.
			RTreeEntry bestEntry=null;
			for(int i=0;i<node.d_numEntries;i++)
			{
				// first we get the areachange of this entry
				VolT newBox=(VolT)node.d_entry[i].d_box.clone();
				newBox.add(entry.d_box);
				// volumeEps is used for all size comparisons, so entries with no volume can still
				// be told apart.
				double newBoxArea=newBox.volumeEps();
				double entryBoxArea=node.d_entry[i].d_box.volumeEps();
				// This is how much the branch box would have to grow to take the new entry.
				double areaChange=newBoxArea-entryBoxArea;

				// determine if it's the best so far
				if(areaChange<minAreaChange)
				{
					// pick based on smallest area change
					minAreaChange=areaChange;
					bestEntry=node.d_entry[i];
				}
				else if(areaChange==minAreaChange && newBoxArea<bestEntry.d_box.volumeEps())
				{
					// on area change capacity tie, try and pick smallest resulting volume
					bestEntry=node.d_entry[i];
				}
			}
			// The loop stops only at a leaf, so chooseLeaf always returns a leaf and never a
			// branch.
			node = bestEntry.asBranch().d_child;
		}
		return node;
	}

	/**
	 * Split a node. Returns the newly created node.
	 */
	private RTreeNode splitNode(RTreeNode node, RTreeEntry entry)
	{
		// create new entry list with old entries + new entry we're trying to add
		RTreeEntry[] entryList=new RTreeEntry[d_maxFill+1];
		// 0 marks an entry that is still unassigned, 1 one that has been placed in a group.
		int[] assigned=new int[d_maxFill+1];
		// Splits happen only on a full node: maxFill existing entries plus the new one make
		// maxFill+1.
		assert(node.d_numEntries==d_maxFill);
		// copy the first entry's from the node
		int i;
		for(i=0;i<d_maxFill;i++)
		{
			entryList[i]=node.d_entry[i];
			assigned[i]=0;
		}
		// add the new entry (to the end)
		entryList[d_maxFill]=entry;
		assigned[d_maxFill]=0;


		RTreeEntry[] group1=new RTreeEntry[d_maxFill];
		// Each group keeps at least minFill entries, so with minFill>=1 neither group exceeds
		// maxFill. Example (2,4): 5 entries split 2+3 or 3+2.
		RTreeEntry[] group2=new RTreeEntry[d_maxFill];

		int numGroup1=0;
		int numGroup2=0;
		
		// picking the seeds
		// for quadratic split, start by picking the two entries
		// that are the most "distant" from each other
		int[] entries=QpickSeeds(entryList);
		group1[numGroup1++]=entryList[entries[0]];
		assigned[entries[0]]=1;
		VolT box1=(VolT)entryList[entries[0]].d_box;
		group2[numGroup2++]=entryList[entries[1]];
		assigned[entries[1]]=1;
		VolT box2=(VolT)entryList[entries[1]].d_box;

		while(numGroup1+numGroup2<d_maxFill+1)
		{
			// well, we just assign all the rest to group1
			if(d_minFill-numGroup1>=d_maxFill+1-numGroup1-numGroup2)
			{
				for(i=0;i<d_maxFill+1;i++)
				{
					if(assigned[i]==0)
					{
						group1[numGroup1++]=entryList[i];
					}
				}
				break;
			}

			// assign all the rest to group2
			if(d_minFill-numGroup2>=d_maxFill+1-numGroup1-numGroup2)
			{
				for(i=0;i<d_maxFill+1;i++)
				{
					if(assigned[i]==0)
					{
						group2[numGroup2++]=entryList[i];
					}
				}
				break;
			}

			int next=QpickNext(entryList,assigned,box1,box2);

			// determine on which group the entry with the largest difference.
			VolT new1=(VolT)box1.clone();
			new1.add(entryList[next].d_box);
			VolT new2=(VolT)box2.clone();
			new2.add(entryList[next].d_box);
			// The entry goes to the group whose box grows less. Ties go to group2.
			if(new1.volumeEps()-box1.volumeEps()<new2.volumeEps()-box2.volumeEps())
			{
				group1[numGroup1++]=entryList[next];
				assigned[next]=1;
			}
			else
			{
				group2[numGroup2++]=entryList[next];
				assigned[next]=1;
			}
		}

		// copy all the entries in group1 back into original node
		for(i=0;i<numGroup1;i++)
		{
			node.setEntry(i,group1[i],d_nodeLookupMap);
		}
		// Entries beyond numGroup1 are cleared so that isValid's packed-array rule holds after the
		// node shrinks.
		for(;i<node.d_entry.length;i++) {
			node.d_entry[i] = null; // align nulls with 0 num entries.
		}
		node.d_numEntries=numGroup1;

		RTreeNode newNode=null;
		if(node.isLeaf())
		{
			newNode=new RTreeLeaf<VolT>(d_maxFill);
		}
		else
		{
			newNode=new RTreeBranch<VolT>(d_maxFill);
		}
		// set the parent
		newNode.d_parent = node.d_parent;

		// copy group2 into new node
		for(i=0;i<numGroup2;i++)
		{
			// setEntry rewires the lookup map for leaf data and the parent links for branch
			// children, both of which now point at newNode.
			newNode.setEntry(i,group2[i],d_nodeLookupMap);
		}
		newNode.d_numEntries=numGroup2;

		return newNode;
	}

	/**
	 * Propagate changes upward
	 */
	private RTreeNode<VolT> adjustTree(RTreeNode<VolT> node1, RTreeNode<VolT> node2)
	{
		RTreeNode<VolT> N=node1;
		RTreeNode<VolT> NN=node2;
		// Walks from the changed node up to the root. It returns a non-null value only when the
		// root itself was split.
		while(N!=d_root)
		{
			// first adjust the rectangle of entry for node N
			VolT box=calcBox(N);
			RTreeBranch<VolT> parent=N.d_parent.asBranch();

			// find the entry for node N from its parent, we do this to adjust the MBR's for this node
			for(int i=0;i<parent.d_numEntries;i++)
			{
				if(parent.getChild(i)==N)
				{
					// The parent's box for N is refreshed, because N's contents changed below it.
					parent.d_entry[i].d_box=box;
				}
			}

			RTreeNode<VolT> newNode=null;
			if(NN!=null) // if there was a second node, there was a split.
			{
				box=calcBox(NN);
				BranchEntry<VolT> entry=new BranchEntry<VolT>(box,NN);
				if(parent.d_numEntries<d_maxFill)
				{
					// insert into existing parent
					parent.d_entry[parent.d_numEntries++]=entry;
				}
				else
				{
					// we don't have space for the entry, we must split the parent for the entry
					newNode=splitNode(parent,entry);
				}
			}

			N=parent;
			// A split parent passes its new sibling on to the next level. Otherwise the loop
			// continues with null.
			NN=newNode;
		}
		return NN;
	}

	/**
	 * Condenses the tree after an entry was deleted from the given leaf.
	 */
	private void condenseTree(RTreeNode<VolT> node)
	{
		forceCondense(node);
	}


	/**
	 * eliminates underflowing nodes reinserting any entries that may be left
	 * in them.
	 */
	private void forceCondense(RTreeNode<VolT> node)
	{
		// List of deleted nodes
		List<EliminatedNode<VolT>> eliminatedNodes=new ArrayList<EliminatedNode<VolT>>();

		RTreeNode<VolT> N=node;
		// The level counts up from the leaf (0). It is recorded so that entries of removed
		// branches are reinserted at their own height.
		int level=0;

		assert(node.isLeaf());
		while(N!=d_root)
		{
			// parent needed for recondensing.
			RTreeBranch<VolT> P=N.d_parent.asBranch();

			// find the entry in the parent
			int i;
			for(i=0;i<P.d_numEntries;i++)
			{
				if(P.getChild(i)==N) break;
			}
			if(N.d_numEntries<d_minFill)
			{
				// underflow, will adjust parent rect later
				P.removeEntry(i);
				eliminatedNodes.add(new EliminatedNode<VolT>(N,level));
			}
			else
			{
				// no underflow, can adjust parent rect immediately
				P.d_entry[i].d_box=calcBox(N);
			}
			N=P;
			level++;
		}

		// re-insert any entries from some underflown nodes
		for (EliminatedNode<VolT> elimNode : eliminatedNodes)
		{
			for(int j=0;j<elimNode.Node.d_numEntries;j++)
			{
				// The level is measured from the leaves, so branch entries land in a node at the
				// height they came from. This keeps all leaves at the same depth.
				insert(elimNode.Node.d_entry[j],elimNode.Level);
			}
		}
	}


	/**
	 * Finds a place for the displaced entry on the RTree at a specified level
	 * (0 is the bottom of the tree, at the leaf nodes).
	 */
	private void insert(RTreeEntry<VolT> entry, int level)
	{
		RTreeNode<VolT> leaf=chooseLeaf(entry);
		RTreeNode<VolT> node=leaf;
		for(int i=0;i<level;i++)
		{
			// Climbs level parents above the chosen leaf to reach the node at the target height.
			node=node.d_parent;
		}
		assert(node!=null); // should never occur because level is a level of the R-tree.

		if(node.d_numEntries<d_maxFill)
		{
			// inset into existing node
			node.setEntry(node.d_numEntries++,entry,d_nodeLookupMap);
			// setEntry also updates the parent link of a reinserted branch entry's child, or the
			// lookup map for leaf data.
			adjustTree(node,null);
		}
		else
		{
			// split node required
			RTreeNode<VolT> newNode=splitNode(node,entry);
			// propagate changes upwards
			newNode=adjustTree(node,newNode);
			if(newNode!=null)
			{
				// calc box which is union of this node and old root
				VolT b1=calcBox(d_root);
				VolT b2=calcBox(newNode);

				// tree has grown
				RTreeNode newRoot=new RTreeBranch<VolT>(d_maxFill);
				// make sure parent is set to null!
				newRoot.d_parent = null;
				newRoot.setEntry(0,new BranchEntry<VolT>(b1,d_root),d_nodeLookupMap);
				newRoot.setEntry(1,new BranchEntry<VolT>(b2,newNode),d_nodeLookupMap);
				newRoot.d_numEntries=2;
				d_root=newRoot;
			}
		}
	}

	/**
	 * Return the union of all the rectangles in the node.
	 */
	private static <VolT extends ISearchVol> VolT calcBox(RTreeNode<VolT> node)
	{
		// An empty node has no box. Callers only pass nodes that still hold at least one entry.
		assert(node.d_numEntries>0);
		VolT box=(VolT)node.d_entry[0].d_box.clone();
		for(int i=1;i<node.d_numEntries;i++)
		{
			box.add(node.d_entry[i].d_box);
		}
		return box;
	}


	/**
	 * Pick the two entries that will be the seeds for the new nodes.
	 */
	private int[] QpickSeeds(RTreeEntry[] entryList)
	{
		double maxWaste=-1.0;
		int e1=0;
		int e2=0;
		for(int i=0;i<d_maxFill+1;i++)
		{
			for(int j=0;j<d_maxFill+1;j++)
			{
				if(i!=j)
				{
					VolT box=(VolT)entryList[i].d_box.clone();
					box.add(entryList[j].d_box);
					// measure the distance between the two, we assume (or restrict the rule) that distance between
					// entries b and c is the volume of the box b and c inscribe
					double waste=box.volumeEps()-entryList[i].d_box.volumeEps()-entryList[j].d_box.volumeEps();

					// The first pair seen always becomes the starting best, because waste can be
					// negative.
					if(maxWaste==-1.0) {
						maxWaste=waste;
						e1=i;
						e2=j;
					}
					else if(waste>maxWaste)
					{
						maxWaste=waste;
						e1=i;
						e2=j;
					}
				}
			}
		}
		return new int[]{e1,e2};
	}


	/**
	 * Select one remaining entry to classify a group.
	 */
	private int QpickNext(RTreeEntry[] entryList, int[] assigned, VolT box2, VolT box1)
	{
		double maxDiff=-1.0;
		int entry=0;
		for(int i=0;i<d_maxFill+1;i++)
		{
			if(assigned[i]==0)
			{
				// determine the area difference to determine which group the entry fits into.
				VolT b1=(VolT)entryList[i].d_box.clone();
				b1.add(box1);
				VolT b2=(VolT)entryList[i].d_box.clone();
				b2.add(box2);
				double d1=b1.volumeEps()-box1.volumeEps();
				double d2=b2.volumeEps()-box2.volumeEps();

				if(maxDiff==-1.0) {
					// The entry with the strongest preference for one group over the other is
					// chosen next.
					maxDiff=Math.abs(d2-d1);
					entry=i;
				}
				else
				{
					double diff=Math.abs(d2-d1);
					if(diff>maxDiff)
					{
						maxDiff=diff;
						entry=i;
					}
				}
			}
		}
		return entry;
	}

	private abstract static class RTreeEntry<VolT extends ISearchVol> implements Serializable
	{
		private static final long serialVersionUID = -8218641300778690290L;
	
		public VolT d_box;
		public RTreeEntry(VolT box)
		{
			d_box = box;
		}
	
		public <T> LeafEntry<T,VolT> asLeaf()
		{
			return (LeafEntry)this;
		}
		public BranchEntry asBranch()
		{
			return (BranchEntry)this;
		}
	
		public boolean isValid()
		{
			return true;
		}
	}


	private static class BranchEntry<VolT extends ISearchVol> extends RTreeEntry<VolT> implements Serializable
	{
		private static final long serialVersionUID = -3018167839772030290L;
	
		public final RTreeNode<VolT> d_child;
	
		public BranchEntry(VolT box, RTreeNode<VolT> child)
		{
			super(box);
			d_child = child;
		}
	
		public boolean isValid()
		{
			return d_child.isValid();
		}
	}

	private static class LeafEntry<T,VolT extends ISearchVol> extends RTreeEntry<VolT> implements Serializable
	{
		private static final long serialVersionUID = -1604564689350726465L;
		
		public final T d_data;
	
		public LeafEntry(VolT box, T data)
		{
			super(box);
			d_data = data;
		}
	}


	/** cache the eliminated nodes when condensing making sure leaves are reinserted
	 * on their correct levels */
	private static class EliminatedNode<VolT extends ISearchVol> implements Serializable
	{
		private static final long serialVersionUID = -6295586569639947296L;
	
		private final RTreeNode<VolT> Node;
		private final int Level;
	
		public EliminatedNode(RTreeNode<VolT> node, int level)
		{
			Node = node; Level = level;
		}
	}


	private abstract static class RTreeNode<VolT extends ISearchVol> implements Serializable
	{
		private static final long serialVersionUID = -1528907801002008435L;

		/** the node parent */
		public RTreeNode<VolT> d_parent;
		public int d_numEntries;
		public RTreeEntry<VolT>[] d_entry;
	
		public RTreeNode(int numEntries)
		{
			d_entry=new RTreeEntry[numEntries];
			d_parent=null;
			d_numEntries=0;
		}
	
		public abstract boolean isLeaf();
		public RTreeLeaf<VolT> asLeaf()
		{
			return (RTreeLeaf)this;
		}
		public RTreeBranch<VolT> asBranch()
		{
			return (RTreeBranch)this;
		}
		
		/**
		 * The base version only stores the entry. Leaves also record the data's node, and branches
		 * also set the child's parent.
		 */
		public <T> void setEntry(int ix, RTreeEntry<VolT> entry, Map<T,RTreeNode<VolT>> nodeMap)
		{
			d_entry[ix]=entry;
		}
	
		public void removeEntry(int i)
		{
			d_entry[i]=null;
			// Shifts later entries down by one. The loop leaves i at the old last slot, which is
			// then cleared.
			for(;i<d_numEntries-1;i++)
			{
				d_entry[i]=d_entry[i+1];
			}
			d_entry[i]=null;
			d_numEntries--;
		}
	
		/**
		 * Valid means the count of non-null slots equals d_numEntries, the entries are packed at
		 * the front, and every branch child is itself valid.
		 */
		public boolean isValid()
		{
			{
				int m=0;
				int nonNullCount=0;
				for(;m<d_entry.length;m++)
				{
					if (d_entry[m]!=null) nonNullCount++;
				}
				if(nonNullCount != d_numEntries)
					return false;
			}
			int m=0;
			for(;m<d_entry.length && d_entry[m]!=null;m++)
			{
				if (!d_entry[m].isValid()) return false;
			}
			m++;
			for(;m<d_entry.length;m++)
			{
				if (d_entry[m]!=null) return false;
			}
			return true;
		}

		protected abstract <T> void buildLookupMap(Map<T,RTreeNode<VolT>> nodeMap);
		protected abstract <T> RTreeNode<VolT> clone(Map<T,T> cloneMap);
	}


	private static class RTreeLeaf<VolT extends ISearchVol> extends RTreeNode<VolT> implements Serializable
	{
		private static final long serialVersionUID = -1528907801002008437L;
		
		public RTreeLeaf(int numEntries)
		{
			super(numEntries);
		}
	
		@Override
		public boolean isLeaf()
		{
			return true;
		}
	
		@Override
		public <T> void setEntry(int ix, RTreeEntry<VolT> entry, Map<T,RTreeNode<VolT>> nodeMap)
		{
			super.setEntry(ix, entry, nodeMap);
			LeafEntry<T,VolT> lentry = entry.asLeaf();
			nodeMap.put(lentry.d_data, this);
		}
	
		@Override
		protected <T> RTreeNode<VolT> clone(Map<T,T> cloneMap)
		{
			RTreeLeaf clone=new RTreeLeaf<VolT>(d_entry.length);
			clone.d_numEntries=d_numEntries;
			for(int m=0;m<d_numEntries;m++)
			{
				LeafEntry<T,VolT> entry = d_entry[m].asLeaf();
				T dataClone=cloneMap.get(entry.d_data);
				clone.d_entry[m] = new LeafEntry<T,VolT>(entry.d_box,dataClone);
			}
			return clone;
		}
	
		@Override
		protected <T> void buildLookupMap(Map<T,RTreeNode<VolT>> nodeMap)
		{
			for(int m=0;m<d_numEntries;m++)
			{
				LeafEntry<T,VolT> entry = d_entry[m].asLeaf();
				nodeMap.put(entry.d_data,this);
			}
		}
	}

	
	private static class RTreeBranch<VolT extends ISearchVol> extends RTreeNode<VolT> implements Serializable
	{
		private static final long serialVersionUID = -1528907801002008436L;

		public RTreeBranch(int numEntries)
		{
			super(numEntries);
		}
		
		@Override
		public boolean isLeaf()
		{
			return false;
		}

		public RTreeNode<VolT> getChild(int i)
		{
			return d_entry[i].asBranch().d_child;
		}

		@Override
		public <T> void setEntry(int ix, RTreeEntry<VolT> entry, Map<T,RTreeNode<VolT>> nodeMap)
		{
			super.setEntry(ix, entry, nodeMap);
			// Keeps the child's parent link in step with the slot that now holds it. Moves between
			// nodes in a split depend on this.
			d_entry[ix].asBranch().d_child.d_parent = this;
		}

		@Override
		public <T> RTreeNode<VolT> clone(Map<T,T> cloneMap)
		{
			RTreeBranch clone=new RTreeBranch<VolT>(d_entry.length);
			clone.d_numEntries=d_numEntries;
			for(int m=0;m<d_numEntries;m++)
			{
				BranchEntry<VolT> entry=d_entry[m].asBranch();
				RTreeNode<VolT> nodeClone=entry.d_child.clone(cloneMap);
				// The cloned child's parent link points to the cloned branch, not to the original
				// one.
				nodeClone.d_parent=clone;
				clone.d_entry[m] = new BranchEntry<VolT>(entry.d_box,nodeClone);
			}
			return clone;
		}
		
		@Override
		protected <T> void buildLookupMap(Map<T,RTreeNode<VolT>> nodeMap)
		{
			for(int m=0;m<d_numEntries;m++)
			{
				d_entry[m].asBranch().d_child.buildLookupMap(nodeMap);
			}
		}
	}
}
