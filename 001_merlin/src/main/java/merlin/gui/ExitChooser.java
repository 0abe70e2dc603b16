/*
 * Lets the user pick a set of EgressDoor objects from the data's floors under the "Exits" label,
 * passing a filter that flags every door whose isExit is false; getExits and setExits delegate to
 * getObjs and setObjs.
 */
package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;

import melvotra.util.IObjectFilter;

/**
 * A SetChooser for choosing exits
 */
public class ExitChooser extends SetChooser<EgressDoor>
{
    public ExitChooser(MerlinData data)
    {
        super(data, Intl.__("Exits"), Intl.__("any"), data.floors, EgressDoor.class, new IObjectFilter<EgressDoor>()
                {
                    @Override
                    public boolean shouldFilter(EgressDoor obj)
                    {
                        return !obj.isExit();
                    }
                });
    }

    public Set<EgressDoor> getExits()
    {
        return getObjs();
    }

    public void setExits(Set<EgressDoor> exits)
    {
        setObjs(exits);
    }
}
