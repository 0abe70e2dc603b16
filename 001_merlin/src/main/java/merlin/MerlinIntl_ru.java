/*
 * Supplies Russian text for the application's interface strings as a ResourceBundle. English
 * source strings and their translations are stored in one open-addressed hash table, built once in
 * a static initializer. Each key sits at an even index, with its translation at the next odd
 * index, in a slot chosen from the key's hash code. handleGetObject repeats that placement: it
 * starts at a primary slot and steps by a second hash-derived stride until it finds the key or an
 * empty slot. getKeys walks the same array in index order, and getParent exposes the fallback
 * bundle.
 */
package merlin;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MerlinIntl_ru extends java.util.ResourceBundle {
  /**
   * Holds 427 key/translation pairs side by side. Once the static block has filled it, it is
   * shared by lookup and key enumeration.
   */
  private static final String[] table;
  static {
    // The length is twice the 427 slots used by the modulus in handleGetObject, so both numbers
    // must change together.
    String[]	t = new String[854];

    // The empty key hashes to 0 and so lands at index 0. Its value is the catalog header, which
    // includes a plural-form rule with three forms; it is not a user-visible label.
    t[0] = ""; t[1] = "Project-Id-Version: Pathfinder main application user interface. (2011)\nPOT-Creation-Date: 2011-11-04 09:59-0500\nPO-Revision-Date: YYYY-mm-DD HH:MM+ZZZZ\nLanguage-Team: Russian\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=3; plural=((((n%10)==1)&&((n%100)!=11))?(0):(((((n%10)>=2)&&((n%10)<=4))&&(((n%100)<10)||((n%100)>=20)))?(1):2));\n";
    // Each index here is the slot that the probe sequence in handleGetObject reaches for that key.
    // An entry therefore cannot be moved, and a new key must go into the first free slot on its
    // own probe sequence.
    t[6] = "Description:"; t[7] = "Описание:";
    t[8] = "No Texture"; t[9] = "Нет текстуры";
    // The %s placeholder is kept in the translation so the same formatting argument fills the text
    // in both languages.
    t[10] = "Undo %s"; t[11] = "Отменить %s";
    t[12] = "no texture"; t[13] = "нет текстуры";
    t[22] = "Snapshot Properties"; t[23] = "Параметры моментального снимка";
    t[34] = "Import Background Image"; t[35] = "Импортировать фоновое изображение";
    t[36] = "Expand All"; t[37] = "Развернуть все";
    t[40] = "Clear"; t[41] = "Очистить";
    t[42] = "White Background"; t[43] = "Светлый фон";
    t[46] = "(slow, high quality)"; t[47] = "(медленно, высокое качество)";
    t[48] = "Create"; t[49] = "Создать";
    t[54] = "Delete"; t[55] = "Удалить";
    t[58] = "Rename"; t[59] = "Переименовать";
    t[60] = "Credits"; t[61] = "Исполнители";
    t[62] = "Image"; t[63] = "Изображение";
    // Strings ending in a newline are separate keys, each looked up and translated on its own; the
    // same holds for the other newline-terminated entries further down.
    t[64] = "Please contact Thunderhead Engineering technical support via\n"; t[65] = "Свяжитесь центром технической поддержки Acme Labs по номеру:\n";
    t[68] = "Width"; t[69] = "Ширина";
    t[74] = "3. Set Scale:"; t[75] = "3. Установите масштаб:";
    t[86] = "DXF Import Preferences"; t[87] = "Настройки импорта DXF";
    t[94] = "Perspective View"; t[95] = "Вид в перспективе";
    t[100] = "Anti-alias"; t[101] = "Сглаживание краёв";
    t[104] = "Preferences"; t[105] = "Настройки";
    t[124] = "Stop"; t[125] = "Остановить";
    t[126] = "?"; t[127] = "?";
    t[130] = "Black Background"; t[131] = "Тёмный фон";
    t[132] = "Show"; t[133] = "Показать";
    t[134] = "1. Choose image file:"; t[135] = "1. Выберите графический файл:";
    t[136] = "Please specify the dxf's units."; t[137] = "Задайте единицы измерения dxf.";
    t[138] = "Size"; t[139] = "Размер";
    t[140] = "Fatal Error"; t[141] = "Фатальная ошибка";
    t[146] = "English"; t[147] = "Английский";
    t[150] = "Custom:"; t[151] = "Специальный:";
    t[154] = "Density:"; t[155] = "Плотность:";
    t[162] = "X:"; t[163] = "X:";
    t[166] = "Render Program"; t[167] = "Программа просмотра";
    t[168] = "SI"; t[169] = "SI";
    t[176] = "X"; t[177] = "X";
    t[178] = "Y"; t[179] = "Y";
    t[180] = "Z"; t[181] = "Z";
    t[182] = "Mirror Plane"; t[183] = "Зеркальная плоскость";
    t[184] = "Parent Group"; t[185] = "Родительская группа";
    t[186] = "any"; t[187] = "любой";
    t[188] = "Move Up"; t[189] = "Вверх";
    t[190] = "Select Referencing Objects"; t[191] = "Выбрать объекты с данной поверхностью";
    // The ampersand is part of the key itself, so a lookup must pass the string with the ampersand
    // included to match this entry.
    t[194] = "E&xit"; t[195] = "&Выход";
    t[196] = "Wall"; t[197] = "Стена";
    t[200] = "Remove"; t[201] = "Удалить";
    t[204] = "Properties..."; t[205] = "Свойства";
    t[206] = "Choose Point A"; t[207] = "Установить точку A";
    t[208] = "Choose Point B"; t[209] = "Установить точку B";
    t[220] = "Color:"; t[221] = "Цвет:";
    t[224] = "Zoom"; t[225] = "Масштаб";
    t[228] = "2. Set Anchor Point:"; t[229] = "2. Установите опорную точку:";
    t[230] = "Results"; t[231] = "Результаты";
    t[236] = "Log Files"; t[237] = "Файлы логов";
    t[240] = "Import 3DFACEs"; t[241] = "Импортировать объекты 3DFACE";
    t[242] = "Import"; t[243] = "Импорт";
    t[244] = "Pan View"; t[245] = "Сдвинуть вид";
    t[258] = "Max:"; t[259] = "Максимум:";
    t[262] = "Anchor"; t[263] = "Привязка";
    t[266] = "Rotate"; t[267] = "Повернуть";
    t[270] = "Error Writing File"; t[271] = "Ошибка при записи файла";
    t[280] = "Configure Background Image"; t[281] = "Сформировать фоновое изображение";
    t[286] = "Roam"; t[287] = "Панорама";
    t[288] = "Error: Please enter a name for the group."; t[289] = "Ошибка: введите имя группы.";
    t[290] = "Delete..."; t[291] = "Удалить...";
    t[292] = "<multiple>"; t[293] = "<множественный>";
    t[294] = "1 model unit = "; t[295] = "1 единица модели = ";
    t[318] = "Name"; t[319] = "Имя";
    t[320] = "Door"; t[321] = "Дверь";
    t[322] = "Undo"; t[323] = "Отмена";
    t[326] = "Group Name"; t[327] = "Имя группы";
    t[336] = "Polygon"; t[337] = "Многоугольник";
    t[340] = "Show Textures"; t[341] = "Показывать текстуры";
    t[354] = "Show Origin"; t[355] = "Показывать адрес";
    t[360] = "Import LINEs"; t[361] = "Импортировать объекты LINE";
    t[366] = "Import LWPOLYLINEs"; t[367] = "Импортировать объекты LWPOLYLINE";
    t[372] = "Show Cursor Guides"; t[373] = "Показывать подсказки курсора";
    t[374] = "Import Empty Layers"; t[375] = "Импортировать пустые слои";
    t[376] = "Icons"; t[377] = "Иконки";
    t[382] = "Top View"; t[383] = "Вид сверху";
    t[384] = "Setting A and B to the same location causes an undefined scale factor."; t[385] = "Установка точек A и B в одной позиции приведет к неопределенному масштабному коэффициенту.";
    t[392] = "Mode"; t[393] = "Режим";
    t[394] = "Import Colors"; t[395] = "Импортировать цвета";
    t[396] = "Default"; t[397] = "По умолчанию";
    t[404] = "File Error"; t[405] = "Ошибка файла";
    t[408] = "Output"; t[409] = "Выходные данные";
    t[412] = "Model"; t[413] = "Модель";
    t[422] = "Save Log"; t[423] = "Сохранить лог";
    t[438] = "Misc"; t[439] = "Разное";
    t[448] = "Invalid Entry"; t[449] = "Неверная запись";
    t[456] = "Error"; t[457] = "Ошибка";
    t[458] = "Simulation in Progress"; t[459] = "Выполняется моделирование";
    t[460] = "assume sole responsibility under Federal law for determining the appropriateness\n"; t[461] = "несут единоличную ответственность в соответствии с федеральным законом за определение адекватности\n";
    t[466] = "Front View"; t[467] = "Вид спереди";
    t[468] = "Tiled"; t[469] = "Плиточный";
    t[474] = "Export POV File"; t[475] = "Экспорт файла POV";
    t[478] = "Dist. A to B:"; t[479] = "Расстояние от A до B:";
    t[482] = "Revision"; t[483] = "Исправление";
    t[488] = "Copy/Move Objects"; t[489] = "Копировать/переместить объекты";
    t[492] = "Constant"; t[493] = "Постоянный";
    t[496] = "Min:"; t[497] = "Минимум:";
    t[498] = "Cancel"; t[499] = "Отмена";
    t[500] = "Left View"; t[501] = "Вид слева";
    t[508] = "All Supported Types"; t[509] = "Все поддерживаемые типы";
    t[510] = "Y:"; t[511] = "Y:";
    t[512] = "Collapse All"; t[513] = "Свернуть все";
    t[518] = "Rectangle"; t[519] = "Прямоугольник";
    t[522] = "Textures"; t[523] = "Текстуры";
    t[524] = "Shadows"; t[525] = "Тени";
    t[528] = "General"; t[529] = "Общие";
    t[530] = "Model Width:  %s"; t[531] = "Ширина модели:  %s";
    t[532] = "Uniform"; t[533] = "Равномерный";
    t[534] = "POV-Ray"; t[535] = "Луч POV";
    t[542] = "Solid"; t[543] = "Твердый";
    t[548] = "Redo %s"; t[549] = "Вернуть %s";
    t[550] = "Entities"; t[551] = "Объекты";
    t[552] = "The Scale determines how big the image will appear in the model.  To set the scale, find two points in the image that are a known distance apart, and use the buttons, \"Choose Point A\" and \"Choose Point B\" to set the two points.  Then specify their separation in model coordinates below."; t[553] = "Масштаб определяет размеры изображения в модели. Чтобы установить масштаб, найдите две точки на изображении, находящиеся на известном расстоянии друг от друга. Чтобы установить их, используйте кнопки \"Установить точку A\" и \" Установить точку B\". Затем задайте расстояние между ними в координатах модели, расположенных ниже.";
    t[558] = "Set Defaults"; t[559] = "Присвоить значения по умолчанию";
    t[564] = "Use window size"; t[565] = "Использовать размер окна";
    t[568] = "email at support@melvotra.com."; t[569] = "адрес электронной почты: support@acme.example.";
    t[570] = "results of its use, and for any actions taken or not taken as a result of\n"; t[571] = "по результатам её использования, и за любые действия предпринятые или не придпринятые, в результате\n";
    t[572] = "Z:"; t[573] = "Z:";
    t[580] = "Name:"; t[581] = "Имя:";
    t[590] = "Create Group"; t[591] = "Создать группу";
    t[594] = "Copy"; t[595] = "Копировать";
    t[602] = "Show System Mouse"; t[603] = "Показывать системную мышь";
    t[604] = "Auto Expand Selection"; t[605] = "Автоматически разворачивать при выделении";
    t[608] = "Save changes to: "; t[609] = "Сохранить изменения в: ";
    t[610] = "Height"; t[611] = "Высота";
    t[612] = "Mirror Objects"; t[613] = "Отразить объекты";
    t[614] = "Help"; t[615] = "Помощь";
    t[622] = "List"; t[623] = "Список";
    t[624] = "New..."; t[625] = "Создать...";
    t[638] = "Model Depth:  %s"; t[639] = "Глубина модели:  %s";
    t[646] = "Free Java Memory"; t[647] = "Свободная память Java";
    t[650] = "Custom"; t[651] = "Специальный";
    t[654] = "Move"; t[655] = "Передвинуть";
    t[664] = "of its use in any particular application, for any conclusions drawn from the\n"; t[665] = "использования программы для каких-либо целей и за выводы, сделанные\n";
    t[668] = "Change Group"; t[669] = "Изменить группу";
    t[672] = "Simulation Parameters"; t[673] = "Параметры моделирования";
    t[680] = "Image Position"; t[681] = "Позиция изображения";
    t[684] = "Edit..."; t[685] = "Редактировать...";
    t[686] = "New Group"; t[687] = "Создать группу";
    t[690] = "Close"; t[691] = "Закрыть";
    t[698] = "Redo"; t[699] = "Вернуть";
    t[702] = "Model Height: %s"; t[703] = "Высота модели: %s";
    t[708] = "Java Memory Limit"; t[709] = "Предел памяти Java";
    t[710] = "Details"; t[711] = "Детали";
    t[716] = "Group"; t[717] = "Группа";
    t[720] = "Duplicate Texture"; t[721] = "Дублировать текстуру";
    t[726] = "Save Defaults"; t[727] = "Сохранить настройки по умолчанию";
    t[734] = "Reset View"; t[735] = "Сбросить параметры просмотра";
    t[740] = "Mirror"; t[741] = "Зеркало";
    t[742] = "Thunderhead Engineering makes no warranty, expressed or implied, to \n"; t[743] = "Acme Labs не дает выраженных или невыраженных гарантий, \n";
    t[750] = "Move Down"; t[751] = "Вниз";
    t[752] = "Clear Selection"; t[753] = "Очистить";
    t[754] = "Select All"; t[755] = "Escojer Todo";
    t[760] = "3D Orbit Navigation"; t[761] = "Навигация трехмерной орбиты";
    t[762] = "Image Brightness (Opacity)"; t[763] = "Яркость изображения (непрозрачность)";
    t[770] = "Corridor"; t[771] = "Коридор";
    t[772] = "Yes"; t[773] = "Да";
    // "X" has hash code 88, and 88 % 427 is 88, which doubled gives 176, so it is found on the
    // first probe. "Y" and "Z" land at 178 and 180 for the same reason.
    t[774] = "Use Smooth Lighting"; t[775] = "Использовать мягкое освещение";
    t[778] = "OK"; t[779] = "OK";
    t[784] = "Rotate Objects"; t[785] = "Вращать объекты";
    t[788] = "No"; t[789] = "Нет";
    t[796] = "<No Texture>"; t[797] = "<Нет текстуры>";
    t[808] = "PyroSim"; t[809] = "PyroSim";
    t[810] = "(fast, medium quality)"; t[811] = "(быстро, среднее качество)";
    t[812] = "New Floor"; t[813] = "Создать этаж";
    t[814] = "Zoom Box"; t[815] = "Элемент изменения масштаба";
    t[816] = "Edit"; t[817] = "Редактировать";
    t[818] = "Disclaimer"; t[819] = "Отказ от ответственности";
    t[820] = "Choose Anchor Point"; t[821] = "Установить опорную точку";
    t[822] = "Profile"; t[823] = "Профиль";
    t[826] = "Error importing texture"; t[827] = "Ошибка при импорте текстуры";
    t[832] = "Warning"; t[833] = "Предупреждение";
    t[842] = "Time"; t[843] = "Время";
    // The filled array is published only at the end, so the final field is assigned exactly once.
    table = t;
  }

  /**
   * Returns the translation for key, or null when the key is absent. ResourceBundle.getObject then
   * tries the parent bundle and throws MissingResourceException only if no bundle has the key. A
   * null key would throw NullPointerException at hashCode.
   */
  public Object handleGetObject(String key)
			 throws MissingResourceException {
	// Open-addressing lookup: keys at even indices, translations at the following odd index
	int		hash_val = key.hashCode() & 0x7fffffff;
	// Masking the sign bit keeps the remainder non-negative, and doubling it gives the even key
	// index. For example, "?" hashes to 63 and maps to index 126.
	int		idx = (hash_val % 427) << 1;
	{
	  String found = table[idx];
	  // An empty primary slot shows the key was never stored, because placement would have used
	  // this slot first.
	  if (found == null)
			return null;
	  if (key.equals(found)) // Fast path
			return table[idx + 1];
	}
	// The stride is a second hash in the range 1..425, doubled so it stays on even indices. For
	// "X" it is (88 % 425 + 1) * 2 = 178, so a miss at 176 would probe 354, 532 and 710, then 888
	// - 854 = 34.
	int		incr = ((hash_val % 425) + 1) << 1;
	// The loop ends only on a match or an empty slot, so it depends on the table keeping free
	// slots along each probe path.
	for (;;) {
	  idx += incr;
	  // One subtraction is enough to wrap: idx was at most 852 and the stride at most 850, so the
	  // sum stays below 1708.
	  if (idx >= 854)
			idx -= 854;

	  String found = table[idx];
	  if (found == null)
			return null;
	  if (key.equals(found))
			return table[idx + 1];
	}
  }

  /**
   * Lists only this bundle's own keys, in array order and including the empty header key, without
   * merging in the parent's keys.
   */
  public Enumeration getKeys() {
	return
	  new Enumeration() {
		  // Always points at the next occupied even index, or at 854 once the keys run out.
		  private int idx = 0;

		  {
			// Skips leading empty slots so that hasMoreElements is correct even before the first
			// call to nextElement.
			while (idx < 854 && table[idx] == null)
			  idx += 2;
		  }

		  public boolean hasMoreElements() {
			return idx < 854;
		  }

		  // Returns the current key and advances to the next occupied slot. Callers must check
		  // hasMoreElements first, because at 854 the read would fall outside the array.
		  public Object nextElement() {
			Object key = table[idx];

			do
			  idx += 2;
			while (idx < 854 && table[idx] == null);

			return key;
		  }
	  };
  }

  /**
   * Returns the fallback bundle that ResourceBundle consults when handleGetObject returns null. It
   * is whatever setParent stored, which may be null.
   */
  public ResourceBundle getParent() {
	return parent;
  }
}
