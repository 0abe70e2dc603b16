/*
 * Legacy serialized name generator whose conversion ignores any stored state and always returns a
 * new SeqOccNameGen built from an empty string and 5.
 */
package merlin.legacy.v0015.data;

import java.io.Serializable;

import merlin.data.SeqOccNameGen;
import merlin.data.egress.agents.IOccNameGen;

public class BabyNameGen implements Serializable {
  static final long serialVersionUID = 1;
  
  public IOccNameGen fromLegacy() {
    return new SeqOccNameGen("", 5);
  }
}
