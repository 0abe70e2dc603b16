/*
 * Holds the list of occupant profiles and makes sure it is never left empty. It starts with one
 * profile named "Default", and after restoreFrom or reset it adds that profile back when no
 * entries remain.
 */
package merlin.data.egress.agents;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

public class OccProfileComp extends Composite<OccProfile>
{
    static final long serialVersionUID=1L;
    
    public OccProfileComp() { super(Intl.__("Profiles")); addDefault(); }
    
    public boolean accept(ICompElement pk) { return pk instanceof OccProfile; }

    /**
     * Nested groups are not offered; null is returned for every name.
     */
    public Composite/*<OccProfile>*/ newGroup(String name) {  return null;  }
    
    public void addDefault() {
        ICompElement prof = new OccProfile();
        prof.setProperty(OccProfile.PROP_NAME, Intl.__("Default")); //$NON-NLS-1$
        add(prof);
    }
    
    public void restoreFrom(OccProfileComp other)
    {
        super.restoreFrom(other);
        
        if( isEmpty() )
        {
            addDefault();
        }
    }
    
    /**
     * Clearing and re-adding are done between pauseUpdates and resumeUpdates, so the two steps are
     * not reported as separate updates.
     */
    public void reset() {
        pauseUpdates();
        clear();
        addDefault();
        resumeUpdates();
    }
}
