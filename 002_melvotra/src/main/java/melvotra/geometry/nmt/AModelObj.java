package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import melvotra.geometry.AABox;

/**
 * Base of the model's vertices, edges and faces: the group ids it belongs to, its bounds, and the
 * topology links it writes apart from its own fields (see Model.writeObject).
 */
public abstract class AModelObj implements Serializable, Cloneable {
/**
 * Raise it only when the serialized fields change, since streams written with another value no
 * longer read back.
 */
static final long serialVersionUID = 1L;

/**
 * Group ids; arrays may be shared between objects (Model.optimize), so they are replaced, never
 * changed in place.
 */
public int[] groups = new int[0];

public abstract AABox getBounds();

public void addGroup(final int groupid) {
  addGroups(groupid);
}

public void addGroups(final int... groupids) {
  // The merged array takes the place of the old one, never writing into a possibly shared array.
  groups = NmtUtil.mergeGroupIds(groups, groupids);
}

public void removeGroups(final int... groupids) {
  int count = 0;
  // Scratch array sized for the case where nothing is removed; the kept ids keep their order.
  int[] kept = new int[groups.length];
  for (int id : groups) {
    if (!NmtUtil.findGroup(groupids, id)) {
      kept[count++] = id;
    }
  }
  // When nothing was removed the old array stays, so an array shared with other objects stays
  // shared.
  if (count != groups.length) {
    int[] newGroups = new int[count];
    System.arraycopy(kept, 0, newGroups, 0, count);
    groups = newGroups;
  }
}

public boolean partOfGroup(final int groupid) {
  return NmtUtil.findGroup(groups, groupid);
}

/**
 * A shallow copy; the group array is shared, which is safe since it is never changed in place.
 */
@Override
public Object clone() {
  try {
    return super.clone();
  } catch (CloneNotSupportedException e) {
    // The class is Cloneable, so super.clone cannot throw here.
    throw new InternalError(e);
  }
}

/** Writes the links to other model objects; nothing by default. */
public void writeTopology(final ObjectOutputStream stream) throws IOException {
}

/** Reads what writeTopology wrote, in the same order. */
public void readTopology(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
}

}
