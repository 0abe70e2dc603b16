package merlin.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A non-uniform IProps source.
 * <p>
 * This functions as essentially a lazy List of IProps object. In particular, it allows for the
 * efficient retrieval of props representing contiguous sub-groups to facilitiate discovering and
 * utilizing uniformity when it exists.
 */
public interface IPropsSrc extends Serializable {
  /**
   * Get the props for a given index. No guarantees about the legal indices are given besides the
   * following: They will be non-negative; a false return from {@link #isUniform(int, int)} implies
   * that the index is valid.
   */
  IPrimProps get(int i);

  /**
   * Indicate whether there are guaranteed to be at least n props that are the same, starting with
   * index i.
   */
  boolean isUniform(int i, int n);

  /**
   * Source where every index maps to the same props instance; any non-negative index is accepted.
   */
  class Uniform implements IPropsSrc {
    static final long serialVersionUID = 1L;
    private final IPrimProps d_props;

    public Uniform(IPrimProps props) {
      d_props = props;
    }

    @Override
    public IPrimProps get(int i) {
      return d_props;
    }

    /**
     * Since we're uniform, let's be nice.
     */
    @Override
    public boolean isUniform(int i, int n) {
      // Any run of at least one index is uniform, since every index returns the same props.
      return n >= 1;
    }
  }

  /**
   * Source backed by one props entry per index, with no uniformity information beyond a single
   * index.
   */
  class Flattened implements IPropsSrc {
    static final long serialVersionUID = 1L;
    private final IPrimProps[] d_props;

    public Flattened(IPrimProps... props) {
      // The varargs array is stored as given, so later writes by the caller show through get.
      d_props = props;
    }

    @Override
    public IPrimProps get(int i) {
      return d_props[i];
    }

    @Override
    public boolean isUniform(int i, int n) {
      // Only a run of length one is reported uniform, even if neighbouring entries happen to be
      // equal.
      return n == 1;
    }
  }

  /**
   * Represents an optimized (in terms of constructing and representing) IProps source that is
   * subject to span lists of non-unifrom props (to build and query) and then finalized on a source
   * (that does not guarantee any searchable structure for non-uniform props). IPrimProps can be
   * added to the builder, and then uniformity will be automatically discovered. This is done
   * through a (hopefully typical) search of contiguous spans of uniform props.
   */
  class Builder implements IPropsSrc {
    static final long serialVersionUID = 1L;

    /**
     * Holds, in index order, either an IPrimProps for one index or a RangeEntry covering
     * gmin..gmax; lix is that entry's position in this list.
     */
    private final ArrayList<Object> d_props = new ArrayList<Object>();

    /**
     * RangeEntries in the order they were appended, so their gmin values ascend;
     * getPreviousRangeEntry depends on that order for its binary search.
     */
    private final ArrayList<RangeEntry> d_ranges = new ArrayList<RangeEntry>();

    /**
     * For a Uniform source, n copies are recorded as one range; for a Builder, its entries are
     * copied over and n is ignored; otherwise the first n indices are read one by one.
     */
    public void add(IPropsSrc src, int n) {
      if (src instanceof Uniform) {
        add(src.get(0), n);
      } else if (src instanceof Builder) {
        for (Object o : ((Builder) src).d_props) {
          if (o instanceof IPrimProps) {
            add((IPrimProps) o, false);
          } else {
            final RangeEntry re = (RangeEntry) o;
            // A range spanning 3..5 is re-added with a count of 5 - 3 + 1 = 3.
            add(re.props, re.gmax - re.gmin + 1);
          }
        }
      } else {
        for (int i = 0; i < n; i++) {
          add(src.get(i));
        }
      }
    }

    /**
     * Appends a single props entry without merging.
     */
    public void add(IPrimProps props) {
      add(props, false);
    }

    /**
     * Appends a single props entry. When <code>merge</code> is set and the props are the same
     * instance as the last props added, they are folded into a range instead of a new entry.
     */
    public void add(IPrimProps props, boolean merge) {
      if (merge && !d_props.isEmpty()) {
        Object last = d_props.get(d_props.size() - 1);
        if (last instanceof RangeEntry) {
          RangeEntry lre = (RangeEntry) last;
          // Matching is by identity, not equals, so equal but distinct props stay separate
          // entries.
          if (lre.props == props) {
            // The range grows in place; this only works because the last entry always ends at
            // size() - 1.
            lre.gmax++;
            return;
          }
        } else if (last == props) {
          int n = size();
          // The last single entry at index n - 1 is replaced by a range n - 1..n at the same list
          // slot, so the list length does not change.
          RangeEntry re = new RangeEntry(props, n - 1, n, d_props.size() - 1);
          d_props.set(re.lix, re);
          d_ranges.add(re);
          return;
        }
      }

      d_props.add(props);
    }

    /**
     * Appends the given props repeated n times.
     */
    public void add(IPrimProps props, int n) {
      // A count of one is merged with the previous entry when it is the same instance; larger
      // counts always start a new range.
      if (n == 1) {
        add(props, true);
      } else if (n != 0) {
        int six = d_props.size();
        int gix = size();
        // A count of zero adds nothing, so no empty range ever takes a list slot.
        RangeEntry re = new RangeEntry(props, gix, gix + n - 1, six);
        d_ranges.add(re);
        d_props.add(re);
      }
    }

    /**
     * How many props are recorded in the builder. Note, this is not the last index added, but the
     * number of indices covered. Indeed, this is used by {@link #add(IPrimProps, int)} as the first
     * index of the added range.
     */
    public int size() {
      if (d_ranges.isEmpty()) {
        return d_props.size();
      }

      RangeEntry re = d_ranges.get(d_ranges.size() - 1);
      // Entries after the last range each cover one index.
      int nAfter = d_props.size() - re.lix;
      // Range 2..6 at list slot 2, followed by 2 single entries: nAfter = 5 - 2 = 3, size = 6 + 3
      // = 9.
      return re.gmax + nAfter;
    }

    @Override
    public IPrimProps get(int i) {
      RangeEntry re = getPreviousRangeEntry(i);
      if (re == null) {
        return (IPrimProps) d_props.get(i);
      }

      if (i <= re.gmax) {
        return re.props;
      }

      // Index 8 after range 2..6 at slot 2 maps to slot 8 - 6 + 2 = 4.
      int ix = i - re.gmax + re.lix;
      return (IPrimProps) d_props.get(ix);
    }

    @Override
    public boolean isUniform(int i, int n) {
      // A single index is always reported uniform, even out of range; n <= 0 is never uniform.
      return n == 1 || n > 0 && getUniformCount(i) >= n;
    }

    /**
     * Returns the number of indices uniform with the given index (including the given index).
     */
    public int getUniformCount(int i) {
      RangeEntry re = getPreviousRangeEntry(i);
      // At or past the range end only the index itself counts, because the entries after a range
      // are single props.
      if (re == null || i >= re.gmax) {
        return 1;
      }
      // Index 3 in range 2..6 gives 6 - 3 + 1 = 4.
      return re.gmax - i + 1;
    }

    private RangeEntry getPreviousRangeEntry(int i) {
      if (d_ranges.isEmpty()) {
        return null;
      }

      // RangeEntry compares its gmin to the integer key, so the search finds a range starting at
      // i, or the insertion point among the ranges.
      int ix = Collections.binarySearch(d_ranges, i);
      if (ix < 0) {
        ix = -ix - 1;
        if (ix == 0) {
          return null; // before any existing ranges.
        }
        // Steps back to the last range starting before i; i may lie past its end, which callers
        // compare against gmax.
        ix--;
      }

      return d_ranges.get(ix);
    }

    public IPropsSrc finalizeProps() {
      // A single entry, plain or a range, collapses to Uniform.
      if (d_props.size() == 1) {
        Object p = d_props.get(0);
        IPrimProps props = p instanceof RangeEntry ? ((RangeEntry) p).props : (IPrimProps) p;
        return new Uniform(props);
      } else if (d_ranges.isEmpty()) {
        // With no ranges, every entry in the list is a plain IPrimProps, so the casts hold.
        IPrimProps[] props = new IPrimProps[d_props.size()];
        for (int i = 0; i < props.length; i++) {
          props[i] = (IPrimProps) d_props.get(i);
        }
        return new Flattened(props);
      } else {
        d_props.trimToSize();
        d_ranges.trimToSize();
        // The builder itself serves as the finished source.
        return this;
      }
    }

    private static class RangeEntry implements Comparable<Integer>, Serializable {
      static final long serialVersionUID = 1L;

      public final IPrimProps props;
      public final int gmin;
      /**
       * Only gmax changes, when merging extends the range; gmin and lix stay fixed.
       */
      public int gmax;
      public final int lix;

      public RangeEntry(IPrimProps props, int gmin, int gmax, int lix) {
        this.props = props;
        this.gmin = gmin;
        this.gmax = gmax;
        this.lix = lix;
      }

      @Override
      public int compareTo(Integer ix) {
        // Subtraction stays within int range for non-negative indices.
        return gmin - ix;
      }
    }
  }
}
