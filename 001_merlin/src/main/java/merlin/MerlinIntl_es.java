/*
 * Supplies Spanish translations of user-interface strings as a ResourceBundle, keyed by the
 * English text. The static initializer fills one fixed array in which each even slot holds an
 * English key and the next odd slot holds its translation, and each pair sits at a position
 * derived from the key's hash. handleGetObject recomputes that position and probes until it finds
 * the key or an empty slot, returning null on a miss so that ResourceBundle falls back to the
 * parent bundle. getKeys walks the same array in slot order and yields only the keys stored here,
 * not the parent's.
 */
package merlin;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MerlinIntl_es extends ResourceBundle {
	/**
	 * Holds 233 key/value pairs as 466 slots, with the key at an even index and its value at the
	 * following odd index; a null key marks an empty pair, and the array is never changed after
	 * the static block.
	 */
	private static final String[] table;
	static {
		// Pairs must stay at the indices the lookup's hash and probe arithmetic produce, so adding
		// a key means placing it where that probing would reach, not in the next free slot.
		String[] c=new String[466];
		// The empty key at slot 0 is paired with the catalog header metadata in slot 1.
		c[0]="";
		c[1]="Project-Id-Version: Pathfinder main application user interface. (2011)\nPOT-Creation-Date: 2011-11-04 09:59-0500\nPO-Revision-Date: YYYY-mm-DD HH:MM+ZZZZ\nLanguage-Team: Spanish\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n!=1);\n";
		c[4]="Yes";
		c[5]="Sí";
		c[6]="Mirror";
		c[7]="Espejo";
		c[8]="Pan View";
		c[9]="Vista Panorámica";
		c[10]="Set Defaults";
		c[11]="Fijar Configuración Predeterminada";
		c[18]="no texture";
		c[19]="sin textura";
		c[20]="Move";
		c[21]="Mover";
		c[34]="E&xit";
		c[35]="&Salir";
		c[36]="Entities";
		c[37]="Entidades";
		c[38]="White Background";
		c[39]="Fondo Blanco";
		c[40]="Close";
		c[41]="Cerrar";
		c[44]="Height";
		c[45]="Altura";
		c[48]="Error: Please enter a name for the group.";
		c[49]="Error: Ingrese por favor un nombre para el grupo.";
		c[50]="Time";
		c[51]="Tiempo";
		c[60]="Disclaimer";
		c[61]="Denegación";
		c[66]="Edit";
		c[67]="Edición";
		c[70]="Java Memory Limit";
		c[71]="Límite de Memoria de Java";
		c[74]="Save Log";
		c[75]="Guardad Registro";
		c[76]="assume sole responsibility under Federal law for determining the appropriateness\n";
		c[77]="asumen única responsabilidad bajo la ley Federal para determinar la conveniencia\n";
		c[78]="Rename";
		c[79]="Renombrar";
		c[82]="Image Brightness (Opacity)";
		c[83]="Brillo de Imagen  (Opacidad)";
		c[84]="Show Origin";
		c[85]="Mostrar Origen";
		c[88]="2. Set Anchor Point:";
		c[89]="2. Fijar el Punto de Ancla:";
		c[92]="Import";
		c[93]="Importación";
		c[100]="The Scale determines how big the image will appear in the model.  To set the scale, find two points in the image that are a known distance apart, and use the buttons, \"Choose Point A\" and \"Choose Point B\" to set the two points.  Then specify their separation in model coordinates below.";
		c[101]="La Escala determina cuán grande la imagen aparecerá en el modelo. Para fijar la escala, encuentre dos puntos en la imagen que se conocen distancia  aparte, y utilice los botones,  \"Escoja el Punto A\" y  \"Escoja el Punto B\" fije los dos puntos. Después especifique su separación en coordinadas en el modelo abajo.";
		c[102]="Select All";
		c[103]="Escojer Todo";
		c[104]="Dist. A to B:";
		c[105]="Dist. A a B:";
		c[114]="Anchor";
		c[115]="Ancla";
		c[116]="Remove";
		c[117]="Eliminar";
		c[122]="Image";
		c[123]="Imagen";
		c[124]="Choose Anchor Point";
		c[125]="Elija el Punto Ancla";
		c[126]="?";
		c[127]="?";
		c[128]="Mirror Plane";
		c[129]="Plano de Espejo";
		c[130]="Choose Point B";
		c[131]="Elija el Punto B";
		c[136]="email at support@melvotra.com.";
		c[137]="correo electrónico en support@ridgeline.example.";
		c[138]="Import 3DFACEs";
		c[139]="Importar 3DFACEs";
		c[140]="Constant";
		c[141]="Constante";
		c[142]="Zoom";
		c[143]="Zoom";
		c[146]="Setting A and B to the same location causes an undefined scale factor.";
		c[147]="La colocación de A y B en la misma ubicación causa un factor de escala indefinido.";
		c[148]="Left View";
		c[149]="Vista Izquierda";
		c[154]="Import LWPOLYLINEs";
		c[155]="Importar LWPOLYLINEs";
		c[158]="Default";
		c[159]="Configuración Predeterminada";
		c[160]="Rotate";
		c[161]="Girar";
		c[164]="Error";
		c[165]="Error";
		c[172]="File Error";
		c[173]="Error de Archivo";
		c[174]="Details";
		c[175]="Detalles";
		c[180]="Output";
		c[181]="Producción";
		c[186]="Delete";
		c[187]="Borrar";
		c[188]="Save changes to: ";
		c[189]="¿Guardar cambios a: ";
		c[194]="Use Smooth Lighting";
		c[195]="Utilizar Iluminación Suave";
		c[196]="3. Set Scale:";
		c[197]="3. Fijar Escala:";
		c[202]="Undo";
		c[203]="Deshacer";
		c[204]="Move Up";
		c[205]="Mover Hacía Arriba";
		c[206]="Import Background Image";
		c[207]="Importar Imagen de Fondo";
		c[212]="Use window size";
		c[213]="Utilizar el tamaño de ventana";
		c[216]="Group Name";
		c[217]="Nombre de Grupo";
		c[218]="Show";
		c[219]="Mostrar";
		c[220]="Duplicate Texture";
		c[221]="Duplicar la Textura";
		c[222]="Width";
		c[223]="Anchura";
		c[224]="Size";
		c[225]="Tamaño";
		c[226]="Black Background";
		c[227]="Fondo Negro";
		c[228]="Thunderhead Engineering makes no warranty, expressed or implied, to \n";
		c[229]="Ridgeline Software no hace garantía, expresado ni implicado, a \n";
		c[230]="Revision";
		c[231]="Revisión";
		c[234]="Custom";
		c[235]="Personalizado";
		c[236]="Image Position";
		c[237]="Posición de Imagen";
		c[238]="Top View";
		c[239]="Vista de Arriba";
		c[246]="Show Textures";
		c[247]="Mostrar Texturas";
		c[254]="Import Empty Layers";
		c[255]="Importar Capas Vacías";
		c[258]="Fatal Error";
		c[259]="Error Fatal";
		c[266]="Cancel";
		c[267]="Cancele";
		c[268]="Roam";
		c[269]="Recorrer";
		c[274]="Save Defaults";
		c[275]="Guardar Configuración Predeterminada";
		c[280]="Simulation Parameters";
		c[281]="Parámetros de Simulación";
		c[284]="Model";
		c[285]="Modelo";
		c[290]="Warning";
		c[291]="Advertencia";
		c[292]="of its use in any particular application, for any conclusions drawn from the\n";
		c[293]="de su uso en cualquiera aplicación particular, para cualqier conclusión sacado de\n";
		c[294]="Tiled";
		c[295]="Embaldosado";
		c[296]="Zoom Box";
		c[297]="Caja de Zoom";
		c[298]="Reset View";
		c[299]="Reestablecer Vista";
		c[302]="Mode";
		c[303]="Modo";
		c[304]="Move Down";
		c[305]="Mover Hacía Abajo";
		c[312]="Snapshot Properties";
		c[313]="Propiedades de Foto Instantánea";
		c[316]="Change Group";
		c[317]="Cambiar de Grupo";
		c[324]="Configure Background Image";
		c[325]="Configurar la Imagen del Fondo";
		c[336]="Choose Point A";
		c[337]="Elija el Punto A";
		c[340]="Please contact Thunderhead Engineering technical support via\n";
		c[341]="Contacte por favor Ridgeline Software apoyo técnico vía\n";
		c[342]="1. Choose image file:";
		c[343]="1. Escoger archivo de imagen:";
		c[344]="Redo";
		c[345]="Rehacer";
		c[348]="Copy";
		c[349]="Copiar";
		c[350]="results of its use, and for any actions taken or not taken as a result of\n";
		c[351]="los resultados de su uso, y para cualqier acción tomado o no tomado como resultado de\n";
		c[352]="English";
		c[353]="Inglés";
		c[354]="Import LINEs";
		c[355]="Importar LINEs";
		c[356]="Error importing texture";
		c[357]="Error en importación de textura";
		c[362]="All Supported Types";
		c[363]="Todos los Tipos Sostenido";
		c[364]="New Group";
		c[365]="Nuevo Grupo";
		c[368]="Import Colors";
		c[369]="Importar Colores";
		c[370]="Create Group";
		c[371]="Crear un Grupo";
		c[372]="Perspective View";
		c[373]="Vista en Perspectiva";
		c[376]="Show System Mouse";
		c[377]="Mostrar el Sistema Ratón";
		c[380]="Clear Selection";
		c[381]="Vacíe la Selección";
		c[384]="Parent Group";
		c[385]="Padre del Grupo";
		c[388]="OK";
		c[389]="Aceptar";
		c[392]="Textures";
		c[393]="Texturas";
		c[394]="Front View";
		c[395]="Vista Frontal";
		c[396]="Uniform";
		c[397]="Uniforme";
		c[398]="No";
		c[399]="No";
		c[402]="%s is not in a room.";
		c[403]="%s no está en una habitación.";
		c[406]="Simulation in Progress";
		c[407]="Simulación en Progreso";
		c[408]="No Texture";
		c[409]="Sin Textura";
		c[412]="Help";
		c[413]="Ayuda";
		c[414]="Free Java Memory";
		c[415]="Liberte la Memoria de Java";
		c[422]="Show Cursor Guides";
		c[423]="Mostrar la Guía del Cursor";
		c[424]="DXF Import Preferences";
		c[425]="Preferencias de Importación de DXF";
		c[430]="Create";
		c[431]="Crear";
		c[432]="General";
		c[433]="General";
		c[434]="Stop";
		c[435]="Parar";
		c[436]="Preferences";
		c[437]="Preferencias";
		c[438]="Error Writing File";
		c[439]="Error Escribiendo Archivo";
		c[440]="Rotate Objects";
		c[441]="Girar Objetos";
		c[448]="Name";
		c[449]="Nombre";
		c[450]="3D Orbit Navigation";
		c[451]="Navegación de Orbita 3D";
		c[456]="Invalid Entry";
		c[457]="Dato no valido";
		c[460]="Group";
		c[461]="Grupo";
		// Many pairs are left null, and at least one empty pair must remain, or a lookup for an
		// absent key would probe forever.
		table=c;
	}

	// Open-addressing lookup with double hashing over key/value slot pairs
	public Object handleGetObject(String k) throws MissingResourceException{
		// A null key throws NullPointerException here, but ResourceBundle.getObject rejects null
		// before it calls this method.
		int h=k.hashCode();
		// Clearing the sign bit keeps the remainders below non-negative, so every index stays
		// inside the array.
		h=h & 0x7FFFFFFF;
		int d=233;
		// Picks the home pair from the hash and doubles it to get the key's slot; for "Yes", the
		// hash 88775 % 233 = 2 gives slot 4, which is where "Yes" is stored.
		int i=(h%d) << 1;
		String c=table[i];
		// An empty home pair means the key is absent, and null tells ResourceBundle to try the
		// parent bundle.
		if(c==null)
			return null;
		if(k.equals(c))
			return table[i+1];
		// The step size depends on the hash and ranges from 1 to 231 pairs, never 0; because 233
		// is prime, repeated steps visit every pair before any pair repeats. For "Yes", 88775 %
		// 231 = 71, so the step is 72 pairs, or 144 slots.
		int x=(h % 231 +1) << 1;
		do{
			i=i+x;
			// Subtracting once is enough to wrap, because i was below 466 and the step is at most
			// 462 slots.
			if(i>=466)
				i=i-466;
			c=table[i];
			// Reaching an empty pair ends the probe sequence, so the key is not in this table.
			if (c==null)
				return null;
		} while(!k.equals(c));
		// i is always even, so i+1 is the translation that belongs to the matched key.
		return table[i+1];
	}

	/**
	 * Enumerates only this table's keys, in slot order rather than insertion order; parent keys
	 * are not included.
	 */
	public Enumeration getKeys(){
		return new Enumeration(){
			// The index always points at the key slot of the next pair to return, or is 466 once
			// no pairs remain.
			private int idx=0;
			{
				// Skips empty pairs at the front so that the first call to hasMoreElements is
				// already correct.
				while(idx<466 && table[idx] == null){
					idx+=2;
				}
			}
			public boolean hasMoreElements(){
				return idx<466;
			}
			public Object nextElement(){
				String key=table[idx];
				// Moves past the returned key and then past any empty pairs, so that idx lands on
				// the next stored key or at the end.
				do{
					idx+=2;
				} while(idx<466 && table[idx]==null);
				return key;
			}
		};
	}
	/**
	 * Exposes ResourceBundle's protected parent field, which stays null unless the bundle loader
	 * assigns a parent.
	 */
	public java.util.ResourceBundle getParent(){
		return parent;
	}
}
