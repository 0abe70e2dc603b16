/*
 * Supplies German user-interface text as a ResourceBundle, with English strings as keys and German
 * strings as values. A static initializer fills one fixed 1186-element array. Each even index
 * holds a key and the odd index after it holds that key's translation, and each pair sits at a
 * position the hash lookup can reach. handleGetObject hashes the requested key to an even slot,
 * then probes with double hashing until it finds an equal key or an empty slot, and returns the
 * neighbouring translation or null. getKeys walks the even slots in order, and getParent exposes
 * the inherited parent bundle that ResourceBundle consults when a lookup returns null.
 */
package merlin;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The _de suffix follows ResourceBundle's naming convention for locale classes, so getBundle can
 * select this class for German locales and chain it to a less specific parent bundle.
 */
public class MerlinIntl_de extends ResourceBundle {
	/**
	 * Read by both handleGetObject and the getKeys enumeration and assigned once in the static
	 * block; a null at an even index marks an empty pair and ends any probe chain that reaches it.
	 */
	private static final String[] table;
	static {
		// The length 1186 equals 593 pairs, and the literals 593, 591 and 1186 in handleGetObject
		// and 1186 in getKeys depend on it. A new pair must be written at the slot its key's probe
		// sequence reaches first while empty, not appended, or lookups stop at an earlier null and
		// miss it.
		String[] entries = new String[1186];
		// Pair 0/1 is a metadata entry whose value is a multi-line header block rather than a
		// user-visible label; like every other pair, it can still be returned by lookup and listed
		// by getKeys.
		entries[0] = "";
		entries[1] = "Project-Id-Version: Pathfinder main application user interface. (2011)\nPOT-Creation-Date: 2011-11-04 09:59-0500\nPO-Revision-Date: YYYY-mm-DD HH:MM+ZZZZ\nLanguage-Team: German\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n!=1);\n";
		// The index of each key is fixed by its hashCode and the probe rule in handleGetObject, so
		// moving a pair to another index, even an empty one, can make it unreachable.
		entries[2] = "Time";
		entries[3] = "Zeit";
		entries[4] = "Move Up";
		entries[5] = "nach oben";
		// A pair whose translation equals its key is still stored, so lookup returns a value here
		// instead of null and ResourceBundle does not fall back to the parent bundle.
		entries[26] = "Name:";
		entries[27] = "Name:";
		// Keys containing %s or %d keep the same placeholders in the translation, so whatever
		// substitutes arguments into the English text works the same way on the German text.
		entries[42] = "Could not open file: %s";
		entries[43] = "Datei kann nicht geöffnte werden: %s";
		entries[44] = "Copies";
		entries[45] = "Kopien";
		entries[48] = "Visible";
		entries[49] = "sichtbar";
		entries[52] = "Pan View";
		entries[53] = "Draufsicht";
		entries[56] = "Door";
		entries[57] = "Tür";
		entries[60] = "Random";
		entries[61] = "zufällig";
		entries[64] = "Configure Background Image";
		entries[65] = "Hintergrundbild bearbeiten";
		entries[68] = "Import Empty Layers";
		entries[69] = "Import leeren Ebenen";
		entries[70] = "Set Defaults";
		entries[71] = "Standardeinstellungen";
		entries[76] = "Enable";
		entries[77] = "aktivieren";
		entries[80] = "Area:";
		entries[81] = "Gebiet:";
		entries[84] = "Density:";
		entries[85] = "Dichte:";
		entries[88] = "Add a Thick Wall";
		entries[89] = "Eine dicke Wand hinzufügen";
		entries[94] = "Export POV File";
		entries[95] = "Export POV-Datei";
		entries[102] = "Which connected components should be selected?";
		entries[103] = "Welche verbundenen Komponenten sollen ausgewählt werden?";
		entries[104] = "Error: Please enter a name for the group.";
		entries[105] = "Fehler: Bitte geben Sie einen Namen für die Gruppe an.";
		entries[106] = "View";
		entries[107] = "Ansicht";
		entries[108] = "(slow, high quality)";
		entries[109] = "(Langsam, hohe Qualität)";
		entries[110] = "Polygon";
		entries[111] = "Vieleck";
		entries[112] = "Edit Door";
		entries[113] = "Tür bearbeiten";
		entries[116] = "Height";
		entries[117] = "Höhe";
		entries[122] = "Textures";
		entries[123] = "Oberflächen";
		entries[126] = "?";
		entries[127] = "?";
		entries[128] = "Units";
		entries[129] = "Einheiten";
		entries[132] = "Add a Background Image...";
		entries[133] = "Hintergrundbild hinzufügen...";
		entries[142] = "Delete";
		entries[143] = "Löschen";
		entries[144] = "Add a Thin Wall";
		entries[145] = "Eine dünne Wand hinzufügen";
		entries[146] = "New Stair";
		entries[147] = "Neue Stufe";
		entries[148] = "Show All";
		entries[149] = "alle zeigen";
		entries[150] = "Set Color";
		entries[151] = "Farbe einstellen:";
		entries[154] = "Floor %s";
		entries[155] = "Etage %s";
		entries[160] = "Default";
		entries[161] = "Standard";
		entries[162] = "Black Background";
		entries[163] = "Schwarzer Hintergrund";
		entries[164] = "Rectangle";
		entries[165] = "Rechteck";
		entries[166] = "Delete...";
		entries[167] = "Löschen ...";
		entries[168] = "Please contact Thunderhead Engineering technical support via\n";
		entries[169] = "Bitte kontaktieren Sie den technischen Support von Example Software Inc. per\n";
		entries[172] = "Disable";
		entries[173] = "deaktivieren";
		entries[174] = "Save Log";
		entries[175] = "Protokoll speichern";
		entries[176] = "X";
		entries[177] = "X";
		entries[178] = "Y";
		entries[179] = "Y";
		entries[180] = "Z";
		entries[181] = "Z";
		entries[190] = "1. Choose image file:";
		entries[191] = "1. Wählen Sie eine Bild-Datei:";
		entries[194] = "New Floor...";
		entries[195] = "Neue Etage";
		entries[196] = "Thunderhead Engineering makes no warranty, expressed or implied, to \n";
		entries[197] = "Example Software Inc. übernimmt keine Gewährleistung, ausdrücklich oder stillschweigend, zur \n";
		entries[200] = "Choose Point A";
		entries[201] = "Wählen Sie Punkt A";
		entries[202] = "Choose Point B";
		entries[203] = "Wählen Sie Punt B";
		entries[206] = "Invalid Entry";
		entries[207] = "Ungültiger Eingabe";
		entries[210] = "Height:";
		entries[211] = "Höhe:";
		entries[214] = "Error Writing File";
		entries[215] = "Fehler beim Schreiben der Datei";
		entries[224] = "Speed:";
		entries[225] = "Geschwindigkeit:";
		entries[230] = "File Error";
		entries[231] = "Dateifehler";
		entries[234] = "Clear Selection";
		entries[235] = "Auswahl löschen";
		entries[242] = "Results";
		entries[243] = "Ergebnisse";
		entries[248] = "Background Images";
		entries[249] = "Hintergrundbilder";
		entries[256] = "No Texture";
		entries[257] = "Keine Oberflächenstruktur";
		entries[264] = "PyroSim";
		entries[265] = "PyroSim";
		entries[270] = "Change Working Group";
		entries[271] = "Arbeitsgruppe wechseln";
		entries[272] = "Add Point";
		entries[273] = "Punkt hinzufügen";
		entries[274] = "General";
		entries[275] = "Allgemeine";
		entries[276] = "Filter";
		entries[277] = "Filter";
		entries[278] = "Show";
		entries[279] = "zeigen";
		entries[282] = "Save Changes";
		entries[283] = "Änderungen speichern";
		entries[298] = "Stair";
		entries[299] = "Stufe";
		entries[304] = "OK";
		entries[305] = "OK";
		entries[308] = "Profile";
		entries[309] = "Profil";
		entries[314] = "No";
		entries[315] = "Nein";
		entries[316] = "Delete door.";
		entries[317] = "Tür löschen.";
		entries[318] = "Collapse All";
		entries[319] = "alles verbergen";
		entries[320] = "Zoom";
		entries[321] = "Zoom";
		entries[328] = "Undo %s";
		entries[329] = "Rückgängig %s";
		entries[330] = "Duplicate Texture";
		entries[331] = "Oberflächenstruktur duplizieren";
		entries[332] = "Custom";
		entries[333] = "Benutzerdefinierte";
		// The singular form is its own key, separate from the "%d groups" pair, so the caller
		// chooses which key to look up from the count.
		entries[348] = "1 group";
		entries[349] = "1 Gruppe";
		entries[350] = "Create";
		entries[351] = "Erstellen";
		entries[356] = "Select Children";
		entries[357] = "Kinder auswählen";
		entries[360] = "Room";
		entries[361] = "Raum";
		entries[368] = "Rotate";
		entries[369] = "Drehen";
		entries[376] = "Min:";
		entries[377] = "Min:";
		entries[380] = "Male";
		entries[381] = "Mann";
		entries[382] = "X2:";
		entries[383] = "X2:";
		entries[384] = "Folder: ";
		entries[385] = "Ordner: ";
		entries[388] = "Import Background Image";
		entries[389] = "Hintergrundbild importieren";
		entries[390] = "Wait Time:";
		entries[391] = "Wartezeit:";
		entries[396] = "Rooms:";
		entries[397] = "Räume:";
		entries[402] = "Save changes to current model?";
		entries[403] = "Änderungen im bestehenden Modell speichern ?";
		entries[418] = "Mirror Plane";
		entries[419] = "Spiegelebene";
		entries[424] = "Color:";
		entries[425] = "Farbe:";
		entries[428] = "Pathfinder is not Licensed and will close.";
		entries[429] = "Pathfinder ist nicht lizensiert und wird geschlossen.";
		entries[432] = "Edit Image";
		entries[433] = "Bild bearbeiten";
		entries[436] = "Import into a new model";
		entries[437] = "In ein neues Model importieren";
		entries[440] = "Edit...";
		entries[441] = "bearbeiten";
		entries[446] = "Exits:";
		entries[447] = "Ausgänge:";
		entries[454] = "Preferences";
		entries[455] = "Einstellungen";
		entries[458] = "Please specify the dxf's units.";
		entries[459] = "Bitte geben Sie die dxfs Einheiten an.";
		entries[460] = "Save Defaults";
		entries[461] = "Standard speichern";
		// The translation is identical to the key, including the angle brackets, so the displayed
		// text is the same in both languages.
		entries[462] = "<multiple>";
		entries[463] = "<multiple>";
		entries[464] = "Free Java Memory";
		entries[465] = "Freier Java-Speicher";
		entries[474] = "New Floor";
		entries[475] = "Neuer Flur";
		entries[488] = "X:";
		entries[489] = "X:";
		entries[492] = "Mirror";
		entries[493] = "Spiegel";
		entries[498] = "Output";
		entries[499] = "Ausgabe";
		entries[500] = "Java Memory Limit";
		entries[501] = "Java-Speicher Limit";
		entries[502] = "Wait (%s)";
		entries[503] = "Warte (%s)";
		entries[510] = "Import into the current model";
		entries[511] = "In aktuelles Model importieren";
		entries[518] = "Show System Mouse";
		entries[519] = "Mauszeiger anzeigen";
		entries[520] = "List";
		entries[521] = "Liste";
		entries[522] = "Top View";
		entries[523] = "Draufsicht";
		entries[526] = "Size";
		entries[527] = "Größe";
		entries[528] = "Error";
		entries[529] = "Fehler";
		entries[532] = "Add a New Door";
		entries[533] = "Neue Tür hinzufügen";
		entries[534] = "Icons";
		entries[535] = "Symbole";
		entries[538] = "Group Name";
		entries[539] = "Gruppenname";
		entries[544] = "Female";
		entries[545] = "Frau";
		entries[546] = "Floor:";
		entries[547] = "Etage:";
		entries[548] = "SI";
		entries[549] = "SI";
		entries[552] = "Simulation in Progress";
		entries[553] = "Simulation in Bearbeitung";
		entries[560] = "Choose Anchor Point";
		entries[561] = "Wählen Sie einen Festpunkt";
		entries[562] = "Render Program";
		entries[563] = "Rendeerr-Programm";
		entries[564] = "New Room";
		entries[565] = "Neuer Raum";
		entries[566] = "Clear";
		entries[567] = "löschen";
		entries[568] = "Model";
		entries[569] = "Modell";
		entries[578] = "All Supported Types";
		entries[579] = "Alle unterstützten Typen";
		entries[580] = "Pathfinder has encountered an unknown error and must shut down.\n\n";
		entries[581] = "Es ist ein unbekannter Fehler aufgetreten, Pathfinder wird geschlossen.\n\n";
		entries[584] = "Error importing texture";
		entries[585] = "Fehler beim Importieren der Textur";
		entries[594] = "Goto %s";
		entries[595] = "Gehe zu %s";
		entries[596] = "Show Origin";
		entries[597] = "zeige Original";
		entries[602] = "New Group";
		entries[603] = "Neue Gruppe";
		entries[612] = "Y:";
		entries[613] = "Y:";
		entries[624] = "Help";
		entries[625] = "Hilfe";
		entries[626] = "Floor";
		entries[627] = "Etage";
		entries[630] = "Move";
		entries[631] = "Bewegen";
		entries[636] = "Remove Texture";
		entries[637] = "Oberflächenstruktur entfernen";
		entries[640] = "Width";
		entries[641] = "Breite";
		entries[648] = "Fatal Error";
		entries[649] = "schwerwiegender Fehler";
		entries[652] = "Exits";
		entries[653] = "Ausgänge";
		entries[654] = "Incompatible unit: %s";
		entries[655] = "Inkompatible Einheit: %s";
		entries[660] = "Floors";
		entries[661] = "Etagen";
		entries[668] = "Image Position";
		entries[669] = "Bildposition";
		entries[674] = "Import Colors";
		entries[675] = "Farben importieren";
		entries[688] = "Parent Group";
		entries[689] = "Übergeordnete Gruppe";
		entries[690] = "Model Depth:  %s";
		entries[691] = "Model Tiefe:%s";
		entries[692] = "Perspective View";
		entries[693] = "Frontansicht";
		entries[694] = "Are you sure you want to remove 1 object (%s)?";
		entries[695] = "Sind sie sicher das die 1 Objekt entfernen möchten (%s)?";
		entries[700] = "Redo";
		entries[701] = "wiederholen";
		entries[706] = "Edit";
		entries[707] = "Bearbeiten";
		entries[708] = "Cancel";
		entries[709] = "Abbrechen";
		entries[710] = "Left View";
		entries[711] = "Ansicht von links";
		entries[712] = "Tiled";
		entries[713] = "gekachelt";
		entries[714] = "Close";
		entries[715] = "schließen";
		entries[724] = "Name";
		entries[725] = "Name";
		entries[726] = "Move Down";
		entries[727] = "nach unten";
		entries[730] = "Zoom Box";
		entries[731] = "Zoom-Box";
		entries[732] = "You must have at least one profile defined at all times.";
		entries[733] = "Sie müssen zu jeder zeit mindestens 1 Profil definiert haben.";
		entries[736] = "File";
		entries[737] = "Datei";
		entries[738] = "New Image";
		entries[739] = "Neues Bild";
		entries[742] = "Eff. Width:";
		entries[743] = "effetive Breite";
		entries[744] = "PyroSim File";
		entries[745] = "PyroSim Datei";
		entries[750] = "Expand All";
		entries[751] = "alles anzeigen";
		entries[752] = "Select Invalid Objects";
		entries[753] = "Wählen sie die ungültigen Objekte aus";
		entries[754] = "Group";
		entries[755] = "Gruppe";
		entries[756] = "Width:";
		entries[757] = "Breite";
		entries[762] = "Edit &Profiles...";
		entries[763] = "Profil bearbeiten";
		entries[764] = "&About";
		entries[765] = "&Über";
		entries[768] = "Change Group";
		entries[769] = "Gruppe wechseln";
		entries[770] = "Snapshot Properties";
		entries[771] = "Schnappschuss Eigenschaften";
		entries[772] = "Reset View";
		entries[773] = "Ansicht zurücksetzen";
		entries[780] = "Floor height:";
		entries[781] = "Etagenhöhe:";
		// The %d placeholder takes an integer argument, unlike the %s entries, and the translation
		// preserves it.
		entries[790] = "%d groups";
		entries[791] = "%d Gruppen";
		entries[792] = "Anchor";
		entries[793] = "Festpunkt";
		entries[794] = "Based On:";
		entries[795] = "Basierend auf:";
		entries[804] = "Hide";
		entries[805] = "Versteckt";
		entries[808] = "Pathfinder (Unlicensed)";
		entries[809] = "Pathfinder(unlizensiert)";
		entries[810] = "Use window size";
		entries[811] = "Verwenden Fenstergröße";
		entries[814] = "Add Occupants";
		entries[815] = "Personen hinzufügen";
		entries[822] = "Properties...";
		entries[823] = "Eigenschaften ...";
		entries[824] = "Permanently remove";
		entries[825] = "Dauerhaft entfernen";
		entries[828] = "Warning";
		entries[829] = "Warnung";
		entries[832] = "Select All";
		entries[833] = "Alle auswählen";
		entries[836] = "Yes";
		entries[837] = "Ja";
		entries[842] = "Wall";
		entries[843] = "Wand";
		entries[846] = "Stop";
		entries[847] = "Stoppen";
		entries[852] = "Import";
		entries[853] = "Importieren";
		entries[856] = "English";
		entries[857] = "Englisch";
		entries[858] = "Profiles";
		entries[859] = "Profile";
		entries[864] = "Remove";
		entries[865] = "Entfernen";
		entries[872] = "Model Height: %s";
		entries[873] = "Modell Höhe:%s";
		entries[874] = "Set Property";
		entries[875] = "Eigenschaften einstellen";
		entries[888] = "%s is not in a room.";
		entries[889] = "%s ist nicht in einem Raum.";
		entries[890] = "Image";
		entries[891] = "Bild";
		entries[892] = "White Background";
		entries[893] = "Weißer Hintergrund";
		entries[898] = "Copy/Move Objects";
		entries[899] = "Kopieren / Verschieben von Objekten";
		entries[902] = "3. Set Scale:";
		entries[903] = "skalieren";
		entries[906] = "New Ramp";
		entries[907] = "Neue Rampe";
		entries[910] = "Log File: ";
		entries[911] = "Logdatei: ";
		entries[922] = "Dist. A to B:";
		entries[923] = "Distanz zwischen A und B";
		entries[934] = "Save changes to: ";
		entries[935] = "Speichern unter: ";
		entries[938] = "Anti-alias";
		entries[939] = "Anti-Alias";
		entries[952] = "Z:";
		entries[953] = "Z:";
		entries[956] = "Group:";
		entries[957] = "Gruppe:";
		entries[958] = "Rename";
		entries[959] = "Umbenennen";
		entries[960] = "Uniform";
		entries[961] = "gleichmäßig";
		entries[968] = "Custom:";
		entries[969] = "Benutzerdefiniert:";
		entries[970] = "Select";
		entries[971] = "Auswählen";
		entries[972] = "New Door";
		entries[973] = "Neue Tür";
		entries[976] = "no texture";
		entries[977] = "keine Textur";
		entries[978] = "email at support@melvotra.com.";
		entries[979] = "E-Mail an support@example-software.example.";
		entries[984] = "<No Texture>";
		entries[985] = "<No Texture>";
		entries[986] = "DXF Import Preferences";
		entries[987] = "DXF-Import Einstellungen";
		entries[996] = "Image Brightness (Opacity)";
		entries[997] = "Bild Helligkeit (Deckkraft)";
		entries[1002] = "Rotate Objects";
		entries[1003] = "Objekte drehen";
		entries[1004] = "Size:";
		entries[1005] = "Größe:";
		entries[1010] = "any";
		entries[1011] = "beliebig";
		entries[1016] = "Corridor";
		entries[1017] = "Korridor";
		entries[1020] = "(fast, medium quality)";
		entries[1021] = "(Schnell, mittlere Qualität)";
		entries[1026] = "Solid";
		entries[1027] = "Feststoff";
		entries[1036] = "Copy";
		entries[1037] = "Kopieren";
		entries[1038] = "Max:";
		entries[1039] = "Max:";
		entries[1040] = "Delete or move to a room.";
		entries[1041] = "Löschen oder in einen Raum verschieben.";
		entries[1044] = "Details";
		entries[1045] = "Details";
		entries[1050] = "Remove?";
		entries[1051] = "Entfernen?";
		entries[1052] = "Log Files";
		entries[1053] = "Log-Dateien";
		entries[1054] = "Undo";
		entries[1055] = "Rückgängig machen";
		entries[1060] = "2. Set Anchor Point:";
		entries[1061] = "2. Festpunkt setzen:";
		entries[1064] = "New Occupants";
		entries[1065] = "Neue Personen";
		entries[1066] = "Mode";
		entries[1067] = "Art";
		entries[1070] = "Front View";
		entries[1071] = "Frontansicht";
		entries[1078] = "New...";
		entries[1079] = "Neu";
		entries[1080] = "The active floor cannot be deleted.";
		entries[1081] = "Der aktive Flur kann nicht gelöscht werden.";
		entries[1090] = "Redo %s";
		entries[1091] = "Wiederholen %s";
		entries[1096] = "Model Width:  %s";
		entries[1097] = "Modell Breite:%s";
		entries[1100] = "Description:";
		entries[1101] = "Beschreibung:";
		entries[1102] = "Constant";
		entries[1103] = "Konstant";
		entries[1114] = "%s door 1";
		entries[1115] = "%s Tür 1";
		entries[1116] = "%s door 2";
		entries[1117] = "%s Tür 2";
		entries[1118] = "Y2:";
		entries[1119] = "Y2:";
		entries[1122] = "Import File";
		entries[1123] = "Datei importieren";
		entries[1130] = "Simulation(s) in Progress";
		entries[1131] = "Simulationseigenschaften";
		entries[1136] = "Simulation";
		entries[1137] = "Simulation";
		entries[1142] = "Simulation Parameters";
		entries[1143] = "Simulationsparameter";
		entries[1144] = "Show Cursor Guides";
		entries[1145] = "Curser Fadenkreuz anzeigen";
		entries[1148] = "Time in Seconds";
		entries[1149] = "Zeit in Sekunden";
		entries[1150] = "Create Group";
		entries[1151] = "Gruppe erstellen";
		entries[1158] = "Open...";
		entries[1159] = "Öffnen:";
		entries[1176] = "Ignore";
		entries[1177] = "ignorieren";
		// The array is assigned to the field only after every pair is written. Class
		// initialization completes before any thread can call the lookup methods, so they always
		// see the filled table.
		table = entries;
	}

	// Open-addressing lookup with double hashing; keys at even slots, translations right after.
	public Object handleGetObject(String key) throws MissingResourceException {
		// String.hashCode is defined by the language specification, so the slot computed here
		// matches the slot chosen when the table was laid out on any JVM.
		int hash = key.hashCode();
		// The mask clears the sign bit so the modulo is never negative, and % binds tighter than
		// <<, giving twice a pair number in 0..592, i.e. an even slot from 0 to 1184. Example:
		// hash 1000 gives 1000 % 593 = 407, slot 814; hash -1 masks to 2147483647, and 2147483647
		// % 593 = 563, slot 1126.
		int index = (hash & 0x7FFFFFFF) % 593 << 1;
		String candidate = table[index];
		// An empty first slot means no key with this hash was ever placed, so returning null lets
		// ResourceBundle.getObject try the parent bundle and throw MissingResourceException if
		// none has the key.
		if (candidate == null)
			return null;
		// The key is compared with equals because different strings can share a slot; only an
		// exact match returns the odd-index translation.
		if (key.equals(candidate))
			return table[index + 1];
		// The step depends on the hash in a second way, so keys that collide at the same first
		// slot usually follow different probe paths. Its pair count runs from 1 to 591. Because
		// 593 is prime, every step is coprime with it, and the probe visits all 593 pairs before
		// repeating. Example: hash 1000 gives (1000 % 591 + 1) << 1 = (409 + 1) * 2 = 820.
		int incr = ((hash & 0x7FFFFFFF) % 591 + 1) << 1;
		do {
			// The step is even, so the index stays on key slots and never lands on a translation.
			index += incr;
			// Subtracting once is enough because the index was below 1186 and the step is at most
			// 1182. Continuing the example: 814 + 820 = 1634, which wraps to 448.
			if (index >= 1186)
				index -= 1186;
			candidate = table[index];
			// The table has empty pairs and the probe cycles through every pair, so the loop
			// always ends either at the matching key or at an empty slot, which means the key is
			// absent.
			if (candidate == null)
				return null;
		} while (!key.equals(candidate));
		// The loop exits only when the candidate equals the key, so index is that key's even slot
		// and index + 1 holds its translation.
		return table[index + 1];
	}

	/**
	 * The enumeration covers only keys stored in this table, in slot order, which is neither
	 * insertion nor alphabetical order; it does not include keys from the parent bundle.
	 */
	public Enumeration getKeys() {
		// Each call returns a new enumeration with its own cursor, so separate iterations do not
		// affect each other.
		return new Enumeration() {
			// The cursor always rests on an even slot that holds a key, or on 1186 once no keys
			// remain.
			private int idx = 0;

			{
				// The initializer skips leading empty pairs so that hasMoreElements can be a bare
				// bounds test; if the table had no keys, the cursor would start at 1186.
				while (idx < 1186 && table[idx] == null)
					idx += 2;
			}

			public boolean hasMoreElements() {
				// Because the cursor is only ever left on a filled key slot or at the end, being
				// inside the array is the same as having another key.
				return idx < 1186;
			}

			public Object nextElement() {
				// The key is read before advancing, and the cursor then moves past the following
				// empty pairs. Calling this after hasMoreElements is false indexes at 1186 and
				// throws ArrayIndexOutOfBoundsException.
				String key = table[idx];
				do {
					// Stepping by two skips the translation slots, so only keys are returned and
					// no translation appears as a key.
					idx += 2;
				} while (idx < 1186 && table[idx] == null);
				return key;
			}
		};
	}

	/**
	 * ResourceBundle stores the fallback bundle in its protected parent field, set when getBundle
	 * chains bundles or through setParent. This override makes it public, so callers can walk the
	 * chain themselves, and returns null when this bundle has no parent.
	 */
	public ResourceBundle getParent() {
		return parent;
	}
}
