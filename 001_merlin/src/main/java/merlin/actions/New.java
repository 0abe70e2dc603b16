/*
 * Starts a fresh model: run asks to save unsaved changes first and stops if that is refused, then
 * newModel resets the data under a write lock and resets the view.
 */
package merlin.actions;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

public class New extends AMerlinOp {
  public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/New16.gif");

  public static final UIHook UI_HOOK = new UIHook(new New( ), Intl.__("&New,N,New Model,Create a new model"), ICON);

  public void run( MerlinApp app, MerlinData data ) {
    if (!app.promptSaveIfModified( )) {
      return;
    }
    
    newModel(app, data);
  }
  
  public static boolean newModel(MerlinApp app, MerlinData data) {
    // Rendering stays paused until both the data and the view have been reset.
    app.getModelView( ).getRenderComp( ).pauseRender( );

    data.beginWrite( );
    try {
      Undo.insertEntry_breakChain(data);
      
      // English units are chosen only when the stored preference names that system exactly; a
      // missing or different value falls back to SI.
      String defUnitSystem = app.getPreference("KEY_UNITSYSTEM_PROP");
      if (defUnitSystem != null && defUnitSystem.equals(EnglishUS.getInstance( ).getSystemName( ))) {
        app.getData( ).setUnitSystem(EnglishUS.getInstance( ));
      } else {
        app.getData( ).setUnitSystem(SIUS.getInstance( ));
      }

      data.reset( );
    } finally {
      data.endWrite( );
    }

    app.getModelView( ).reset( );

    app.getModelView( ).getRenderComp( ).resumeRender(true);
    
    return true;
  }
  
}
