/*
 * Supplies Japanese interface strings to Java's ResourceBundle lookup from a fixed open-addressed
 * table that is built once and never changes. A static initializer fills a 682-slot array, placing
 * each English key at an even index and its translation at the odd index just after it.
 * handleGetObject hashes a key into that array and follows a double-hashing probe until it meets
 * the key or an empty key slot. getKeys walks the same array in slot order. getParent exposes the
 * fallback bundle that ResourceBundle consults when handleGetObject returns null. Because every
 * slot is fixed in advance, the stored positions and the probe constants must stay in agreement.
 */
package merlin;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Japanese message catalog for the user interface. Keys and translations are
 * stored in pairs in an open-addressed hash table.
 */
public class MerlinIntl_ja extends ResourceBundle
{ public Object handleGetObject(String key) throws MissingResourceException
  { int hash = key.hashCode();
    // Clearing the sign bit keeps the remainder in 0..340 even for negative hashCode values;
    // without it, a hash of -5 would give -5 % 341 = -5 and a negative index. Shifting left by one
    // doubles the bucket to an even slot from 0 to 680, so the key sits at index and its
    // translation at index + 1. Example: a hash of 1000 gives 1000 % 341 = 318, so index 636.
    int index = ((hash & 0x7FFFFFFF) % 341) << 1;
    {
      // The home slot is checked before the loop, so a key stored there costs one comparison and
      // no second hash.
      String candidate = table[index];
      // Entries must be placed so that every earlier slot in a key's probe sequence is occupied;
      // then an empty key slot means the key is absent. Returning null rather than throwing lets
      // ResourceBundle.getObject try the parent bundle, and it raises MissingResourceException
      // only when no bundle in the chain has the key.
      if (candidate == null)
	return null;
      // Matching uses equals, so it is exact: case, punctuation, inner spacing and trailing spaces
      // or newlines all count, and "1 model unit = " must be passed with its final space.
      if (key.equals(candidate))
	return table[index + 1];
    }
    // Double hashing: probe with a second step size until the key or an empty slot is found.
    int incr = ((hash & 0x7FFFFFFF) % 339 + 1) << 1;
    // The step is even and lies between 2 and 678, so every probe lands on a key slot. With the
    // hash of 1000, the step is ((1000 % 339) + 1) << 1 = 323 << 1 = 646. The loop has no counter
    // and ends only on a match or an empty key slot, so each key's probe sequence must reach one
    // of those.
    for (;;)
    {
      index += incr;
      // The index is at most 680 and the step at most 678, so one subtraction brings the sum back
      // into 0..680. In the example, 636 + 646 = 1282, which wraps to 600.
      if (index >= 682)
	index -= 682;
      // The same two checks as at the home slot, repeated at each later probe.
      String candidate = table[index];
      if (candidate == null)
	return null;
      if (key.equals(candidate))
	return table[index + 1];
    }
  }

  /**
   * Yields only this catalog's own keys, in slot order rather than alphabetical or insertion
   * order. Keys from the parent bundle are not added. The empty key in slot 0 is included.
   */
  public Enumeration getKeys()
  { return
    new Enumeration()
    { private int idx = 0;
      { while (idx < 682 && table[idx] == null) idx += 2; }
      // idx always points at the next occupied key slot, or at 682 once the scan has passed the
      // end. The initializer block and nextElement keep this true, so the test needs no scanning
      // of its own.
      public boolean hasMoreElements()
      { return (idx < 682); }

      // Call this only while hasMoreElements is true; at idx 682 the read would fall outside the
      // array.
      public Object nextElement()
      { Object key = table[idx];
	// Advances in steps of two to stay on key slots and skips empty ones, so the next
	// hasMoreElements call sees either another key or the end.
	do idx += 2; while (idx < 682 && table[idx] == null);
	return key;
      }
    };
  }

  /**
   * Returns the inherited parent field. ResourceBundle.getBundle sets it to the less specific
   * bundle in the lookup chain, and it stays null when no parent was set.
   */
  public ResourceBundle getParent()
  { return parent; }

  /**
   * Shared by every instance and by each enumeration from getKeys. Even indices hold English keys,
   * and each odd index holds the translation for the key just before it. The length of 682 is
   * twice the 341 buckets used by handleGetObject, and getKeys hard-codes the same bound.
   */
  private static final String[] table;
  /**
   * Runs once when the class is initialized and fills a local array before assigning the final
   * field. Each key's index is fixed to match its probe sequence. Adding or moving an entry means
   * choosing a slot that handleGetObject will reach for that key's hashCode. Changing 341, 339 or
   * 682 means recomputing every position.
   */
  static
  { String[] map = new String[682];
    // The empty key maps to the catalog header, a block of name-value lines rather than interface
    // text. It is still returned by getKeys like any other key.
    map[0] = "";
    map[1] = "Project-Id-Version: Pathfinder main application user interface. (2011)\nPOT-Creation-Date: 2011-11-04 09:59-0500\nPO-Revision-Date: YYYY-mm-DD HH:MM+ZZZZ\nLanguage-Team: Japanese\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n!=1);\n";
    map[8] = "Error Writing File";
    map[9] = "\u30d5\u30a1\u30a4\u30eb\u66f8\u304d\u8fbc\u307f\u306e\u30a8\u30e9\u30fc";
    map[10] = "(fast, medium quality)";
    map[11] = "\uff08\u9ad8\u901f\u3001 \u4e2d\u753b\u8cea\uff09";
    map[14] = "Remove Texture";
    map[15] = "\u30c6\u30af\u30b9\u30c1\u30e3\u306e\u524a\u9664";
    map[24] = "Clear Selection";
    map[25] = "\u9078\u629e\u3092\u30af\u30ea\u30a2";
    map[36] = "White Background";
    map[37] = "\u767d";
    map[40] = "No Texture";
    map[41] = "\u30c6\u30af\u30b9\u30c1\u30e3\u306a\u3057";
    map[42] = "Image Brightness (Opacity)";
    map[43] = "\u753b\u50cf\u306e\u660e\u308b\u3055\uff08\u900f\u904e\u7387\uff09";
    map[44] = "POV-Ray";
    map[45] = "POV-Ray";
    // Keys containing %s are format patterns, and the translation keeps one %s so the caller's
    // argument can be substituted after lookup. This key has two spaces before %s while the height
    // key has one, so callers must pass each key exactly as stored.
    map[52] = "Model Width:  %s";
    map[53] = "\u30e2\u30c7\u30eb\u5e45:  %s";
    map[54] = "Name:";
    map[55] = "\u540d\u524d:";
    map[58] = "Warning";
    map[59] = "\u8b66\u544a\u5185\u5bb9";
    map[66] = "Snapshot Properties";
    map[67] = "\u30b9\u30ca\u30c3\u30d7\u30b7\u30e7\u30c3\u30c8\u306e\u7279\u6027";
    map[68] = "Reset View";
    map[69] = "\u8868\u793a\u3092\u30ea\u30bb\u30c3\u30c8.";
    map[72] = "Save changes to: ";
    map[73] = "\u3000 ";
    map[74] = "Java Memory Limit";
    map[75] = "Java Memory Limit";
    map[76] = "Permanently remove";
    map[77] = "\u6c38\u4e45\u306b\u524a\u9664\u3057\u307e\u3059\u304b\uff1f";
    map[78] = "Collapse All";
    map[79] = "\u3059\u3079\u3066\u683c\u7d0d";
    map[80] = "3. Set Scale:";
    map[81] = "3. \u30b9\u30b1\u30fc\u30eb\u306e\u8a2d\u5b9a:";
    map[84] = "Zoom Box";
    map[85] = "\u30ba\u30fc\u30e0\u30dc\u30c3\u30af\u30b9";
    map[88] = "Show Cursor Guides";
    map[89] = "\u30ab\u30fc\u30bd\u30eb\u30ac\u30a4\u30c9\u306e\u8868\u793a";
    map[92] = "Wall";
    map[93] = "\u58c1";
    map[98] = "Create Group";
    map[99] = "\u30b0\u30eb\u30fc\u30d7\u306e\u4f5c\u6210";
    map[100] = "(slow, high quality)";
    map[101] = "\uff08\u4f4e\u901f\u3001 \u9ad8\u753b\u8cea\uff09";
    map[104] = "Import";
    map[105] = "\u30a4\u30f3\u30dd\u30fc\u30c8";
    map[106] = "Delete...";
    map[107] = "\u524a\u9664...";
    map[120] = "Description:";
    map[121] = "\u8aac\u660e:";
    map[124] = "Import Background Image";
    map[125] = "\u80cc\u666f\u753b\u50cf\u3092\u30a4\u30f3\u30dd\u30fc\u30c8";
    map[126] = "?";
    map[127] = "\u306e\u5909\u66f4\u3092\u4fdd\u5b58\u3057\u307e\u3059\u304b\uff1f";
    map[138] = "Solid";
    map[139] = "\u56fa\u4f53";
    // Different keys may share a translation; this value and the one for Remove are the same
    // escape sequence, yet each is found only through its own key.
    map[140] = "Delete";
    map[141] = "\u524a\u9664";
    map[144] = "email at support@melvotra.com.";
    map[145] = "email \uff1a support@contoso.example";
    map[146] = "Anchor";
    map[147] = "\u30a2\u30f3\u30ab\u30fc";
    map[150] = "New...";
    map[151] = "\u65b0\u898f...";
    map[152] = "English";
    map[153] = "\u82f1\u56fd\u5f0f";
    map[156] = "Setting A and B to the same location causes an undefined scale factor.";
    map[157] = "A\u3068B\u3092\u540c\u3058\u4f4d\u7f6e\u306b\u8a2d\u5b9a\u3059\u308b\u3068\u3001\u5c3a\u5ea6\u304c\u5b9a\u7fa9\u3067\u304d\u307e\u305b\u3093\u3002";
    map[160] = "Show System Mouse";
    map[161] = "\u30b7\u30b9\u30c6\u30e0\u30de\u30a6\u30b9\u306e\u8868\u793a";
    map[166] = "Perspective View";
    map[167] = "\u900f\u8996\u8868\u793a";
    map[172] = "Undo %s";
    map[173] = "\u5143\u306b\u623b\u3059 %s";
    map[174] = "Save Defaults";
    map[175] = "\u65e2\u5b9a\u5024\u306b\u8ffd\u52a0";
    map[176] = "X";
    map[177] = "X";
    map[178] = "Y";
    map[179] = "Y";
    map[180] = "Z";
    map[181] = "Z";
    map[186] = "Mirror Objects";
    map[187] = "\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306e\u93e1\u9762\u79fb\u52d5";
    map[188] = "Revision";
    map[189] = "Revision";
    map[190] = "Profile";
    map[191] = "\u56fa\u4f53\u5185\u306e\u5206\u5e03";
    map[192] = "Mirror Plane";
    map[193] = "\u5bfe\u8c61\u9762";
    map[194] = "1. Choose image file:";
    map[195] = "1. \u80cc\u666f\u753b\u50cf\u306e\u9078\u629e:";
    map[198] = "Remove";
    map[199] = "\u524a\u9664";
    map[200] = "Parent Group";
    map[201] = "\u89aa\u30b0\u30eb\u30fc\u30d7";
    map[204] = "Import LINEs";
    map[205] = "LINE\u3092\u30a4\u30f3\u30dd\u30fc\u30c8";
    map[206] = "PyroSim";
    map[207] = "PyroSim";
    map[212] = "Use window size";
    map[213] = "\u30a6\u30a4\u30f3\u30c9\u30a6\u306e\u30b5\u30a4\u30ba\u3092\u4f7f\u7528";
    map[214] = "Results";
    map[215] = "\u7d50\u679c\u51fa\u529b";
    map[216] = "Render Program";
    map[217] = "\u63cf\u753b\u30d7\u30ed\u30b0\u30e9\u30e0";
    map[220] = "General";
    map[221] = "\u4e00\u822c";
    map[222] = "Undo";
    map[223] = "\u5143\u306b\u623b\u3059";
    map[224] = "Edit...";
    map[225] = "\u7de8\u96c6...";
    // Some keys map to text identical to themselves, so the lookup succeeds here and returns that
    // text instead of falling back to the parent bundle.
    map[226] = "Constant";
    map[227] = "\u4e00\u5b9a";
    map[228] = "Clear";
    map[229] = "\u6d88\u53bb";
    map[230] = "Yes";
    map[231] = "\u3059\u308b";
    map[232] = "List";
    map[233] = "\u30ea\u30b9\u30c8";
    map[240] = "Color:";
    map[241] = "\u8868\u793a\u8272:";
    map[250] = "Configure Background Image";
    map[251] = "\u80cc\u666f\u753b\u50cf\u306e\u8a2d\u5b9a";
    map[260] = "Rename";
    map[261] = "\u540d\u524d\u3092\u5909\u66f4";
    map[262] = "Select All";
    map[263] = "\u3059\u3079\u3066\u9078\u629e";
    map[272] = "New Group";
    map[273] = "\u30b0\u30eb\u30fc\u30d7\u306e\u65b0\u898f\u4f5c\u6210";
    map[274] = "OK";
    map[275] = "OK";
    map[276] = "New Floor";
    map[277] = "\u30d5\u30ed\u30a2\u306e\u65b0\u898f\u4f5c\u6210";
    map[278] = "Cancel";
    map[279] = "\u30ad\u30e3\u30f3\u30bb\u30eb";
    map[284] = "No";
    map[285] = "\u3057\u306a\u3044";
    map[286] = "Expand All";
    map[287] = "\u3059\u3079\u3066\u5c55\u958b";
    map[290] = "Change Group";
    map[291] = "\u30b0\u30eb\u30fc\u30d7\u306e\u5909\u66f4";
    map[292] = "Move Up";
    map[293] = "\u4e0a\u306b\u79fb\u52d5";
    map[296] = "Please specify the dxf's units.";
    map[297] = "dxf \u306e\u5358\u4f4d\u3092\u6307\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
    map[298] = "Select Referencing Objects";
    map[299] = "\u53c2\u7167\u3057\u3066\u3044\u308b\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u3092\u9078\u629e";
    map[300] = "Credits";
    map[301] = "\u30af\u30ec\u30b8\u30c3\u30c8";
    map[304] = "1 model unit = ";
    map[305] = "1 \u30e2\u30c7\u30eb\u5358\u4f4d = ";
    map[306] = "Disclaimer";
    map[307] = "\u8b66\u544a";
    map[310] = "The Scale determines how big the image will appear in the model.  To set the scale, find two points in the image that are a known distance apart, and use the buttons, \"Choose Point A\" and \"Choose Point B\" to set the two points.  Then specify their separation in model coordinates below.";
    map[311] = "\u30b9\u30b1\u30fc\u30eb\u306f\u30e2\u30c7\u30eb\u306b\u304a\u3051\u308b\u753b\u50cf\u306e\u5927\u304d\u3055\u3092\u793a\u3057\u307e\u3059\u3002\n\u30b9\u30b1\u30fc\u30eb\u3092\u8a2d\u5b9a\u3059\u308b\u306b\u306f\u3001\u7570\u306a\u308b\uff12\u70b9A,B\u3092\u6307\u5b9a\u3057\u3066\u3001A,B\u9593\u306e\u30e2\u30c7\u30eb\u4e0a\u3067\u306e\u8ddd\u96e2\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
    map[312] = "Icons";
    map[313] = "\u30a2\u30a4\u30b3\u30f3";
    map[314] = "Pan View";
    map[315] = "\u30d1\u30f3";
    map[316] = "Preferences";
    map[317] = "\u521d\u671f\u8a2d\u5b9a";
    map[320] = "Auto Expand Selection";
    map[321] = "\u9078\u629e\u7b87\u6240\u3092\u81ea\u52d5\u5c55\u958b";
    map[326] = "Size";
    map[327] = "\u30b5\u30a4\u30ba";
    map[334] = "Rotate Objects";
    map[335] = "\u56de\u8ee2";
    map[342] = "Custom";
    map[343] = "\u30ab\u30b9\u30bf\u30e0";
    // The disclaimer is split across several keys, each ending in a newline that belongs to the
    // key. Each fragment is therefore looked up separately and must be passed with its trailing
    // newline.
    map[344] = "Thunderhead Engineering makes no warranty, expressed or implied, to \n";
    map[345] = "Northwind Labs\u306f\u660e\u793a\u3059\u308b\u3057\u306a\u3044\u306b\u304b\u304b\u308f\u3089\u305a\u3001PyroSim\u306e\u30e6\u30fc\u30b6\u30fc\u306b \n";
    map[348] = "Stop";
    map[349] = "\u505c\u6b62";
    map[350] = "Create";
    map[351] = "\u751f\u6210";
    map[352] = "Height";
    map[353] = "\u9ad8\u3055";
    map[358] = "2. Set Anchor Point:";
    map[359] = "2. \u30a2\u30f3\u30ab\u30fc\u306e\u8a2d\u5b9a:";
    map[366] = "Anti-alias";
    map[367] = "\u753b\u50cf\u306e\u5e73\u6ed1\u5316";
    map[370] = "Import Empty Layers";
    map[371] = "\u7a7a\u306e\u30ec\u30a4\u30e4\u3092\u30a4\u30f3\u30dd\u30fc\u30c8";
    map[372] = "Custom:";
    map[373] = "\u30ab\u30b9\u30bf\u30e0:";
    map[374] = "Close";
    map[375] = "\u9589\u3058\u308b";
    map[380] = "Copy/Move Objects";
    map[381] = "\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306e\u5e73\u884c\u30b3\u30d4\u30fc";
    map[384] = "SI";
    map[385] = "SI";
    map[388] = "Image";
    map[389] = "\u753b\u50cf";
    map[390] = "Show Textures";
    map[391] = "\u30c6\u30af\u30b9\u30c1\u30e3\u3092\u8868\u793a";
    map[394] = "Width";
    map[395] = "\u5e45";
    map[396] = "Top View";
    map[397] = "\u4e0a\u304b\u3089\u898b\u308b";
    map[404] = "Image Position";
    map[405] = "\u753b\u50cf\u306e\u4f4d\u7f6e";
    map[410] = "Group";
    map[411] = "\u30b0\u30eb\u30fc\u30d7";
    map[414] = "Output";
    map[415] = "\u51fa\u529b";
    map[418] = "Export POV File";
    map[419] = "POV\u30d5\u30a1\u30a4\u30eb\u306e\u30a8\u30af\u30b9\u30dd\u30fc\u30c8";
    map[428] = "Front View";
    map[429] = "\u524d\u304b\u3089\u898b\u308b";
    map[436] = "Save Log";
    map[437] = "\u30ed\u30b0\u3092\u4fdd\u5b58";
    map[438] = "Shadows";
    map[439] = "\u5f71";
    map[440] = "File Error";
    map[441] = "\u30d5\u30a1\u30a4\u30eb\u30a8\u30e9\u30fc";
    map[442] = "assume sole responsibility under Federal law for determining the appropriateness\n";
    map[443] = "\u7d50\u679c\u306b\u3064\u3044\u3066\u3082\u8cac\u3092\u8ca0\u3044\u307e\u305b\u3093\u3002\u3053\u306e\u30c4\u30fc\u30eb\u306e\u3042\u3089\u3086\u308b\u9069\u7528\u4e8b\u4f8b\u306b\u304a\u3051\u308b\u9069\u5207\u3055\u3001\n";
    map[448] = "Invalid Entry";
    map[449] = "\u7121\u52b9\u306a\u5165\u529b";
    map[450] = "Time";
    map[451] = "\u6642\u523b";
    map[456] = "Polygon";
    map[457] = "\u30dd\u30ea\u30b4\u30f3";
    map[458] = "Show Origin";
    map[459] = "\u539f\u70b9\u3092\u8868\u793a";
    map[460] = "Model Depth:  %s";
    map[461] = "\u30e2\u30c7\u30eb\u5965\u884c\u304d:  %s";
    map[462] = "Redo %s";
    map[463] = "\u3084\u308a\u76f4\u3057 %s";
    map[464] = "Model";
    map[465] = "\u30e2\u30c7\u30eb";
    map[466] = "any";
    map[467] = "\u3069\u308c\u304b";
    map[468] = "Free Java Memory";
    map[469] = "Free Java Memory";
    map[476] = "Choose Anchor Point";
    map[477] = "\u30a2\u30f3\u30ab\u30fc\u6307\u5b9a";
    // The ampersand is stored as plain text in both key and value; this class does no processing
    // of it.
    map[480] = "E&xit";
    map[481] = "\u7d42\u4e86(&X)";
    map[484] = "Group Name";
    map[485] = "\u30b0\u30eb\u30fc\u30d7\u306e\u540d";
    map[486] = "Show";
    map[487] = "\u30d5\u30ed\u30a2\u9078\u629e";
    map[488] = "Import Colors";
    map[489] = "\u8272\u3092\u30a4\u30f3\u30dd\u30fc\u30c8";
    map[490] = "Copy";
    map[491] = "\u30b3\u30d4\u30fc";
    map[492] = "Duplicate Texture";
    map[493] = "\u30c6\u30af\u30b9\u30c1\u30e3\u306e\u91cd\u8907";
    map[508] = "Uniform";
    map[509] = "\u7b49\u9593\u9694";
    map[518] = "Dist. A to B:";
    map[519] = "AB\u9593\u306e\u8ddd\u96e2:";
    map[520] = "results of its use, and for any actions taken or not taken as a result of\n";
    map[521] = "\u3068\u3089\u308c\u305f\u5168\u3066\u306e\u884c\u52d5\u306e\u6cd5\u7684\u8cac\u4efb\u306f\u30e6\u30fc\u30b6\u30fc\u306b\u5e30\u3059\u308b\u3082\u306e\u3068\u3057\u307e\u3059\u3002\n";
    map[522] = "Import LWPOLYLINEs";
    map[523] = "LWPOLYLINE\u3092\u30a4\u30f3\u30dd\u30fc\u30c8";
    map[524] = "Please contact Thunderhead Engineering technical support via\n";
    map[525] = "\u4ee5\u4e0b\u3088\u308a Contoso PyroSim\u30b5\u30dd\u30fc\u30c8\u306b\u9023\u7d61\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n";
    map[528] = "Roam";
    map[529] = "\u6563\u7b56";
    map[530] = "Help";
    map[531] = "\u30d8\u30eb\u30d7";
    map[534] = "Mirror";
    map[535] = "\u93e1\u9762";
    map[542] = "Edit";
    map[543] = "\u7de8\u96c6";
    map[550] = "Black Background";
    map[551] = "\u9ed2";
    map[556] = "Error importing texture";
    map[557] = "\u30c6\u30af\u30b9\u30c1\u30e3\u30a4\u30f3\u30dd\u30fc\u30c8\u306e\u30a8\u30e9\u30fc";
    map[558] = "Choose Point A";
    map[559] = "A\u70b9\u3092\u6307\u5b9a";
    map[560] = "Choose Point B";
    map[561] = "B\u70b9\u3092\u6307\u5b9a";
    map[562] = "Simulation Parameters";
    map[563] = "\u8a08\u7b97\u6761\u4ef6";
    map[564] = "Import 3DFACEs";
    map[565] = "3DFACE\u3092\u30a4\u30f3\u30dd\u30fc\u30c8";
    map[568] = "Simulation in Progress";
    map[569] = "\u9032\u884c\u4e2d\u306e\u30b7\u30df\u30e5\u30ec\u30fc\u30b7\u30e7\u30f3";
    map[572] = "Left View";
    map[573] = "\u5de6\u304b\u3089\u898b\u308b";
    map[574] = "Move";
    map[575] = "\u79fb\u52d5";
    map[578] = "Model Height: %s";
    map[579] = "\u30e2\u30c7\u30eb\u9ad8\u3055: %s";
    map[580] = "of its use in any particular application, for any conclusions drawn from the\n";
    map[581] = "\u30c4\u30fc\u30eb\u306e\u4f7f\u7528\u306b\u3088\u3063\u3066\u5f97\u3089\u308c\u305f\u3042\u3089\u3086\u308b\u7d50\u8ad6\u3001\u304a\u3088\u3073\u30c4\u30fc\u30eb\u306e\u4f7f\u7528\u306e\u7d50\u679c\u306b\u3088\u3063\u3066\n";
    map[590] = "Textures";
    map[591] = "\u30c6\u30af\u30b9\u30c1\u30e3";
    map[594] = "Redo";
    map[595] = "\u3084\u308a\u76f4\u3057";
    map[596] = "Move Down";
    map[597] = "\u4e0b\u306b\u79fb\u52d5";
    map[600] = "no texture";
    map[601] = "\u306a\u3057";
    map[610] = "Details";
    map[611] = "\u8a73\u7d30\u8a2d\u5b9a";
    map[612] = "Default";
    map[613] = "\u30c7\u30d5\u30a9\u30eb\u30c8";
    map[630] = "Set Defaults";
    map[631] = "\u65e2\u5b9a\u5024\u3092\u4f7f\u7528";
    map[632] = "Rotate";
    map[633] = "\u56de\u8ee2";
    map[634] = "Tiled";
    map[635] = "\u30bf\u30a4\u30eb\u8868\u793a";
    map[636] = "Name";
    map[637] = "\u540d\u524d";
    map[642] = "Use Smooth Lighting";
    map[643] = "\u7167\u660e\u3092\u5e73\u6ed1\u5316";
    map[648] = "Fatal Error";
    map[649] = "\u81f4\u547d\u7684\u306a\u30a8\u30e9\u30fc";
    map[652] = "Zoom";
    map[653] = "\u30ba\u30fc\u30e0";
    map[658] = "Error: Please enter a name for the group.";
    map[659] = "\u30a8\u30e9\u30fc: \u30b0\u30eb\u30fc\u30d7\u540d\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
    map[660] = "Entities";
    map[661] = "\u8981\u7d20";
    map[662] = "Error";
    map[663] = "\u30a8\u30e9\u30fc";
    map[664] = "DXF Import Preferences";
    map[665] = "DXF\u30a4\u30f3\u30dd\u30fc\u30c8\u306e\u8a2d\u5b9a";
    map[666] = "<No Texture>";
    map[667] = "<\u30c6\u30af\u30b9\u30c1\u30e3\u306a\u3057>";
    map[668] = "3D Orbit Navigation";
    map[669] = "3D Orbit \u30ca\u30d3\u30b2\u30fc\u30b7\u30e7\u30f3";
    map[680] = "Mode";
    map[681] = "\u30e2\u30fc\u30c9";
    // Assigned last, after every entry is written. Slots that were never written stay null and act
    // as the empty markers that stop a probe.
    table = map;
  }
}
