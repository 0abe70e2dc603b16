/*
 * A named group of agents that accepts only EgressAgent objects and nested agent groups. New
 * subgroups it creates are of the same type.
 */
package merlin.data.egress.agents;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

public class EgressAgentComp extends GeomComposite<EgressAgent>
{
	static final long serialVersionUID = 1;
	public EgressAgentComp(String gName)
	{
		super(gName);
	}

  public boolean accept(ICompElement elem)
  {
    return	elem instanceof EgressAgent ||
      			elem instanceof EgressAgentComp;
  }

  public Composite newGroup(String name)
  {
    return new EgressAgentComp(name);
  }
}
