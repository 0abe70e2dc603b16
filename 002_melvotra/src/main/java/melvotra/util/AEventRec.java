package melvotra.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Handy base class to implement EventRecord and simplify common tasks.
 */
public abstract class AEventRec<ObjT> implements IEventRecord<ObjT> {
	
	/**
	 * @return	False if getAddedObjs().isEmpty() and getRemovedObjs().isEmpty() and getChanges().isEmpty(); true
	 * 			otherwise.
	 */
	public boolean isModified() {
		// The record counts as modified when any of the three sets holds something.
		if (getAddedObjs().isEmpty() && getRemovedObjs().isEmpty() && getChanges().isEmpty())
			return false;
		else
			return true;
	}

	/**
	 * @return	True if hasAddedObjs() is true and hasRemovedObjs() is false and hasChangedObjs() is false; false
	 * 			otherwise.
	 */
	public boolean areAddsOnly() {
		if (hasAddedObjs() && (!hasRemovedObjs()) && (!hasChangedObjs()))
			return true;
		else
			return false;
	}

	/**
	 * @return	True if hasAddedObjs() is false and hasRemovedObjs() is true and hasChangedObjs() is false; false
	 * 			otherwise.
	 */
	public boolean areRemovesOnly() {
		if ((!hasAddedObjs()) && hasRemovedObjs() && (!hasChangedObjs()))
			return true;
		else
			return false;
	}
	
	/**
	 * @return	True if hasAddedObjs() is false and hasRemovedObjs() is false and hasChangedObjs() is true; false
	 * 			otherwise.
	 */
	public boolean areChangesOnly() {
		if ((!hasAddedObjs()) && (!hasRemovedObjs()) && hasChangedObjs())
			return true;
		else
			return false;
	}
	
	/**
	 * @return	!getAddedObjs().isEmpty()
	 */
	public boolean hasAddedObjs() {
		return !getAddedObjs().isEmpty();
	}
	
	/**
	 * @return	!getRemovedObjs().isEmpty()
	 */
	public boolean hasRemovedObjs() {
		return !getRemovedObjs().isEmpty();
	}
	
	/**
	 * @return	!getChanges().isEmpty() 
	 */
	public boolean hasChangedObjs() {
		return !getChanges().isEmpty();
	}

	/**
	 * @param changes
	 * @return	Returns true if this record contains any of the given changes; false otherwise.
	 */
	public boolean hasChangedObjs(Object... changes) {
		Set<Object> allChanges = getChanges();
		
		// An empty argument list always gives false.
		for (Object change : changes) {
			if (allChanges.contains(change))
				return true;
		}
			
		return false;
	}
	
	/**
	 * @param changes
	 * @return	Returns true if every change in the record is contained within <b>changes</b>, and false otherwise.
	 * 			Expects at least one change to be given.
	 */
	public boolean areChangesExclusiveTo(Object... changes) {
		if (changes.length >= 1) {
			int count = 0;
			for (Object change : changes) {
				if (hasChangedObjs(change))
					count++;
			}
			
			// This counts the given changes found in the record, so a change listed twice is
			// counted twice; distinct arguments make the count equal the record's change count
			// only when all record changes are among them.
			if (count == getChanges().size())
				return true;
			else
				return false;
		}
		else {
			// Fails only with assertions on; otherwise an empty argument list gives false.
			assert(false);
			return false;
		}
	}

	/**
	 * @return	The changed objects whose change types are not among <b>changes</b>.
	 */
	public Set<ObjT> getChangedNotOfType(Object... changes) {
		// Works on a copy so removing the excluded types leaves the record's own change set
		// untouched.
		Set<Object> types = new HashSet<Object>(getChanges());
		types.removeAll(Arrays.asList(changes));
		// When every change type was excluded, the shared empty set is returned without asking
		// getChangedObjs.
		if (types.isEmpty())
			return Collections.EMPTY_SET;
		else
			return getChangedObjs(types.toArray());
	}
}
