package melvotra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Compute the actual differences between two strings.
 */
public class Diff {

	/** Diff nothing happened */
	public static final int OP_NOP = 0;
	/** Diff add */
	public static final int OP_ADD = 1;
	/** Diff remove */
	public static final int OP_DEL = 2;

	/** Search state */
	public static class Op implements Comparable<Op> {

		/** parent search state */
		public final Op _parent;
		/** string built so far */
		public final String _s;
		/** remaining characters in source string */
		public final String _s1;
		/** remaining characters in target string */
		public final String _s2;
		/** type of operation */
		public final int _type;
		/** cost */
		public final int _cost;
		/** distance to target */
		public final int _d;

		/**
		 * Each node records a parent, so a finished node carries its whole edit path; _d is the
		 * edit distance from the text built so far plus the unconsumed source to the target.
		 */
		public Op(Op parent, String target, int type, int cost, String s, String s1, String s2) {
			_parent = parent;
			_type = type;
			_s = s;
			_cost = cost;
			_s1 = s1;
			_s2 = s2;

			// Every node runs a full edit-distance matrix over (_s + _s1) and the target, so cost
			// per node grows with the product of the two lengths.
			_d = getEditDistance(_s + _s1, target);
		}

		@Override
		public String toString() {
			return String.format("Op[%s:%s]", _s, _s1);
		}

		@Override
		public int compareTo(Op o) {
			// A* ordering: cost spent so far plus estimated remaining distance; the smallest total
			// is expanded first.
			return _cost + _d - (o._cost + o._d);
		}
	}

	/** compute distance based on character insertions, deletions and substitutions */
	public static int getEditDistance(String s, String t) {
		assert s != null;
		assert t != null;

		//set up matrix
		int m = s.length() + 1;
		int n = t.length() + 1;
		int[][] d = new int[m][n];
		for (int i = 0; i < m; i++)
			d[i][0] = i;
		for (int j = 0; j < n; j++)
			d[0][j] = j;
		//build matrix
		for (int i = 1; i < m; i++) {
			for (int j = 1; j < n; j++) {
				// A matching character costs nothing on the diagonal; any other substitution costs
				// 1.
				int cost = (s.charAt(i - 1) == t.charAt(j - 1)) ? 0 : 1;
				int insert = d[i - 1][j] + 1;
				int delete = d[i][j - 1] + 1;
				int subst = d[i - 1][j - 1] + cost;
				d[i][j] = Math.min(insert, Math.min(delete, subst));
			}
		}
		//final result
		return d[m - 1][n - 1];
	}

	/** compute diffs using basic A* search algorithm */
	public static Op[] diff(final String s1, final String s2) {

		// The open list is a plain list sorted after each expansion, so removing index 0 takes the
		// cheapest node.
		List<Op> open = new ArrayList<>();

		// start search by recording all possible changes at the start state.
		addAdjOps(open, s2, null, getEditDistance(s1, s2), "", s1, s2);
		Collections.sort(open);

		while (!open.isEmpty()) {
			// get next
			Op node = open.remove(0);
			// check if done
			if (node._s.equals(s2)) {
				return path(node);
			}

			// not done, so analyze adjacent states
			addAdjOps(open, s2, node, node._d, node._s, node._s1, node._s2);
			Collections.sort(open);
		}

		// Reached only when every branch was pruned before the built string equalled the target;
		// with assertions off the caller gets null.
		assert false;
		return null;
	}

	/** walk backward to build path * */
	private static Op[] path(Op o) {
		// Inserting at the front makes the array run from the first edit to the last.
		List<Op> opPath = new ArrayList<>();
		while (o != null) {
			opPath.add(0, o);
			o = o._parent; // back up!
		}
		return opPath.toArray(new Op[opPath.size()]);
	}

	/** convert diff to boolean array. true signifies new character inserted or changed */
	public static List<Boolean> diffToBool(Op[] edits) {
		List<Boolean> bools = new ArrayList<Boolean>();
		for (int i = 0; i < edits.length; i++) {
			Op o = edits[i];
			// Deletions fall through both switches and add nothing, so the output has one entry
			// per target character.
			switch (o._type) {
				case OP_NOP:
					bools.add(false);
					break;

				case OP_ADD:
					bools.add(true);
					break;
			}
		}
		return bools;
	}

	/** convert diff to string, where "^" signifies new character inserted */
	public static String diffToStr(Op[] edits) {
		StringBuffer sb = new StringBuffer();
		for (Op o : edits) {
			switch (o._type) {
				case OP_NOP:
					sb.append(" ");
					break;

				case OP_ADD:
					sb.append("^");
					break;
			}
		}
		return sb.toString();
	}

	/** Add child nodes representing possible changes including nothing, addition and deletion */
	public static void addAdjOps(Collection<Op> c, String target, Op _parent, int _d, String _s, String _s1, String _s2) {
		/* NOP */
		if (_s1.length() > 0 && _s2.length() > 0) {
			// NOP keeps the next source character and drops one character from the remaining
			// target as well.
			String s = _s + _s1.charAt(0);
			String s1 = _s1.substring(1);
			String s2 = _s2.substring(1);
			Op sub = new Op(_parent, target, Diff.OP_NOP, 0, s, s1, s2);
			if (sub._d <= _d && target.startsWith(s)) {
				c.add(sub);
			}
		}

		/* ADD */
		if (_s2.length() > 0) {
			String s = _s + _s2.charAt(0);
			String s1 = _s1;
			String s2 = _s2.substring(1);
			Op add = new Op(_parent, target, Diff.OP_ADD, 1, s, s1, s2);
			// An addition must strictly lower the distance, while NOP and DEL may keep it equal,
			// so additions are used only when they help.
			if (add._d < _d && target.startsWith(s)) {
				c.add(add);
			}
		}

		/* DEL */
		if (_s1.length() > 0) {
			// A deletion leaves the built string unchanged and only drops a source character.
			String s = _s;
			String s1 = _s1.substring(1);
			String s2 = _s2;
			Op del = new Op(_parent, target, Diff.OP_DEL, 1, s, s1, s2);
			if (del._d <= _d && target.startsWith(s)) {
				c.add(del);
			}
		}
	}
}
