/*
 * Text field whose paste replaces the whole content with the system clipboard's string. Copy puts
 * the full text on the clipboard.
 */
package melvotra.license2;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import melvotra.gui.guiTextField;

public class ClipboardTextArea extends guiTextField {
  public ClipboardTextArea() {
    super();
  }

  public ClipboardTextArea(String text) {
    super(text);
  }

  public void paste() {
    // replaces the whole text with the clipboard's string contents

    // Get the "Transferable" object from the clipboard
    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    Transferable content = cb.getContents(this);
    String str;
    try {
      // Any failure leaves the current text untouched, including a null clipboard content or
      // non-string data, since Throwable is caught.
      str = (String)content.getTransferData(DataFlavor.stringFlavor);
    } catch (Throwable e) {
      return;
    }
    setText(str);

  }

  public void copy() {
    // A null owner means no notice is given when the clipboard is later overwritten.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
        new StringSelection(getText()), null);
  }
}
