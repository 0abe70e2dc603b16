/*
 * Imports loaded pyroloader data under a root composite, using one converter and one props pool
 * for both passes so points and props are shared. Open vents are gathered first because the grid
 * pass cuts them out of the grid floors. Grid results go into a "Grids" group only when there are
 * any, and a "Model" composite holding the other objects is always added after it.
 */
package merlin.actions.importpyro;

import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import pyroloader.IPyroDataStore;

import melvotra.util.HashPool;

public class PyroImporter
{
	public static void importPyroData( final MerlinApp app, final String name,
		final Composite root, final IPyroDataStore data )
	{
		System.out.println("PyroSim Revision: " + data.getPyroSimRevision() );
		data.printSummary( System.out );
		
		final HashPool poolProps = new HashPool();
		
		final PyroGeomConverter conv = new PyroGeomConverter();
		final Collection objs = data.getGeomObjs();
		
		final List openVents = PyroGeomConverter.getOpenVents( objs );
		
		// convert grids first
		final List gridData = PyroGeomConverter.getGrids( objs );
		final List gridObjs = conv.convertGrids( gridData, openVents, poolProps );
		if( !gridObjs.isEmpty() )
		{
			final GeomComposite gridGroup = new GeomComposite( Intl.__("Grids") );
			gridGroup.addAll( gridObjs );
			root.add( gridGroup );
		}
		
		// convert everything else
		final ICompElement objsOut = conv.convertObjects( Intl.__("Model"), objs, poolProps );
		root.add( objsOut );
		
		System.out.println( "success!!!" );
	}
}
