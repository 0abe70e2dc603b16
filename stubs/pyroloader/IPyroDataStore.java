// Stand-in for the fire-model loader (pyroloader, the maker's own library): a loaded model.
package pyroloader;

import java.io.PrintStream;
import java.util.List;

/**
 * A loaded model: its objects, and the version of the program that wrote it where the file says.
 */
public interface IPyroDataStore
{
	public String getPyroSimRevision();

	public void printSummary(PrintStream out);

	public List<IPyroGeomSrc> getGeomObjs();
}
