/*
 * Wraps standard LCDUI items in form items held by one ItemContainer and turns key codes into
 * selection moves, item events and commands sent to an ItemListener. Resources come from a
 * ResourceTable filled by loadData. The container is created only by setCurrentItem, and the key,
 * index and addFormItem methods use it without a null check, so that call must come first. Command
 * 0 belongs to code -6. Code -7 fires command 1 when there are exactly two commands and otherwise
 * toggles a menu over commands 1 onward, tracked by menuOpened and commandIndex.
 */
package com.config;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ItemForm
  implements Form
{
  public ResourceTable resources;
  public LayoutUpdater refresher;
  /**
   * Points to the most recently constructed form; dispose clears it only if it still points to
   * that form.
   */
  public static ItemForm instance;
  private ItemContainer itemList;
  private int width;
  private int height;
  private ItemListener listener;
  /**
   * True while the menu of commands 1 and up is shown; commandIndex is the highlighted entry and
   * is reset to 1 each time the menu opens.
   */
  public boolean menuOpened = false;
  public int commandIndex = 1;
  /**
   * Set by handleKeyDown to the command index a press would fire (0, 1 or commandIndex), or to -1
   * when code -7 will not fire one directly; reset to -2 at the start of every handleKeyPressed.
   */
  public int pendingKeyAction = -2;
  public static final int MODE_NORMAL = 0;
  public static final int MODE_MENU = 1;
  
  public ItemForm(int width, int height)
  {
    instance = this;
    this.width = width;
    this.height = height;
    this.resources = new ResourceTable();
    this.refresher = new LayoutUpdater();
  }
  
  public void setListener(ItemListener listener)
  {
    this.listener = listener;
  }
  
  public void loadData(byte[] packedBytes)
  {
    this.resources.load(packedBytes);
  }
  
  public void loadDataFromStream(ByteArrayInputStream stream)
  {
    try
    {
      // Takes everything still available as one packed block. A short read is reported as an
      // exception, which the catch rethrows unchanged through sneakyThrow.
      int size = stream.available();
      byte[] bytes = new byte[size];
      if (stream.read(bytes) != size) {
        throw new Exception("Cannot fully read interface data");
      }
      this.resources.load(bytes);
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }
  
  public void dispose()
  {
    if (this.itemList != null) {
      this.itemList.reset();
    }
    this.itemList = null;
    if (this.resources != null) {
      this.resources.release();
    }
    this.resources = null;
    this.refresher = null;
    if (instance == this) {
      instance = null;
    }
    this.listener = null;
  }
  
  public void setCurrentItem(short resourceKey)
  {
    // The container is created lazily here and nowhere else in this class.
    if (this.itemList == null) {
      this.itemList = new ItemContainer();
    }
    this.itemList.setCurrentItem(resourceKey);
  }
  
  public void paint(Graphics g)
  {
    if (this.itemList != null) {
      // The container covers the whole form area from the origin; the int and both boolean
      // arguments are passed as 0 and false.
      this.itemList.paint(g, 0, false, false, 0, 0, this.width, this.height);
    }
  }
  
  public boolean handleKeyScroll(int keyCode)
  {
    // Moves the selection only while the command menu is closed. Returns true whenever it asked
    // the container to move, and false for any other code or while the menu is open.
    if ((keyCode == -2) || (keyCode == Canvas.KEY_NUM8)) {
      if (!this.menuOpened)
      {
        this.itemList.selectNext();
        return true;
      }
    }
    if ((keyCode == -1) || (keyCode == Canvas.KEY_NUM2)) {
      if (!this.menuOpened)
      {
        this.itemList.selectPrevious();
        return true;
      }
    }
    return false;
  }
  
  public boolean handleKeyPressed(int code)
  {
    // Any value recorded by an earlier handleKeyDown is cleared first.
    this.pendingKeyAction = -2;
    FormItem currentItem = this.itemList.getSelectedItem();
    // A selectable item sees the select code, but the press is still handled below. An active item
    // instead takes every code other than -6 and -7, and its answer is returned at once.
    if ((currentItem != null) && (currentItem.selectable) && ((code == -5) || (code == Canvas.KEY_NUM5)))
    {
      currentItem.handleCommandKey(code);
    }
    else
    {
      if ((currentItem != null) && (this.itemList.isSelectedItemActive()) && (code != -7) && (code != -6))
      {
        return currentItem.handleCommandKey(code);
      }
    }
    if (code == -6)
    {
      // Code -6 means command 0 whenever any command exists; the listener hears it before the item
      // does, and the menu is closed.
      if (this.itemList.getCommandCount() > 0)
      {
        if (this.listener != null) {
          this.listener.onCommand(this.itemList.getCommand(0));
        }
        if (currentItem != null) {
          currentItem.onCommand(this.itemList.getCommand(0));
        }
        this.menuOpened = false;
      }
    }
    else if (code == -7)
    {
      // With exactly two commands, -7 fires command 1 directly. With three or more it opens or
      // closes the menu, starting the highlight at 1. With one or none it does nothing.
      if (this.itemList.getCommandCount() == 2)
      {
        if (this.listener != null) {
          this.listener.onCommand(this.itemList.getCommand(1));
        }
        if (currentItem != null) {
          currentItem.onCommand(this.itemList.getCommand(1));
        }
      }
      else if (this.itemList.getCommandCount() > 2)
      {
        this.menuOpened = (!this.menuOpened);
        if (this.menuOpened) {
          this.commandIndex = 1;
        }
      }
    }
    else if ((code == -2) || (code == Canvas.KEY_NUM8))
    {
      // Inside the open menu the highlight moves down until it reaches the last command. At the
      // last command, or whenever the menu is closed, the form selection moves instead and the
      // menu stays as it is.
      if ((this.menuOpened) && (this.commandIndex < this.itemList.getCommandCount() - 1))
      {
        this.commandIndex += 1;
      }
      else
      {
        int oldIndex = this.itemList.getSelectedIndex();
        this.itemList.selectNext();
        int newIndex = this.itemList.getSelectedIndex();
        // Focus events are sent only when the container really changed the selected index; the old
        // item loses focus before the new one gains it.
        if (oldIndex != newIndex)
        {
          if (this.listener != null)
          {
            this.listener.onItemEvent(this.itemList.getItem(oldIndex), ItemListener.FOCUS_LOST);
            this.listener.onItemEvent(this.itemList.getItem(newIndex), ItemListener.FOCUS_GAINED);
          }
        }
      }
    }
    else if ((code == -1) || (code == Canvas.KEY_NUM2))
    {
      // Mirrors the branch above. The highlight stops at 1 because command 0 belongs to code -6,
      // not to the menu.
      if ((this.menuOpened) && (this.commandIndex > 1))
      {
        this.commandIndex -= 1;
      }
      else
      {
        int oldIndex = this.itemList.getSelectedIndex();
        this.itemList.selectPrevious();
        int newIndex = this.itemList.getSelectedIndex();
        if (oldIndex != newIndex)
        {
          if (this.listener != null)
          {
            this.listener.onItemEvent(this.itemList.getItem(oldIndex), ItemListener.FOCUS_LOST);
            this.listener.onItemEvent(this.itemList.getItem(newIndex), ItemListener.FOCUS_GAINED);
          }
        }
      }
    }
    else if ((code == -5) || (code == Canvas.KEY_NUM5))
    {
      System.out.println("commandMenuOpened = " + this.menuOpened);
      // With the menu open, select fires the highlighted command and closes the menu.
      if (this.menuOpened)
      {
        this.menuOpened = false;
        if (this.listener != null) {
          this.listener.onCommand(this.itemList.getCommand(this.commandIndex));
        }
        if (currentItem != null) {
          currentItem.onCommand(this.itemList.getCommand(this.commandIndex));
        }
      }
      else
      {
        FormItem pressedItem = this.itemList.getSelectedItem();
        System.out.println("pressedItem = " + pressedItem);
        if (pressedItem != null)
        {
          // A selectable ChoiceItem fires command 0 the same way code -6 does. Otherwise the item
          // gets onSelect when the container allows selection, or else the listener gets
          // ACTIVATED.
          if ((pressedItem.selectable) && ((pressedItem instanceof ChoiceItem)))
          {
            if (this.listener != null) {
              this.listener.onCommand(this.itemList.getCommand(0));
            }
            pressedItem.onCommand(this.itemList.getCommand(0));
            this.menuOpened = false;
          }
          else if (this.itemList.isSelectionEnabled())
          {
            if (currentItem != null) {
              currentItem.onSelect();
            }
          }
          else if (this.listener != null) {
            this.listener.onItemEvent(pressedItem, ItemListener.ACTIVATED);
          }
        }
        else {
          // With nothing selected, the select code is passed on to the canvas obtained from
          // SoundEffects.AppRoot.
          SoundEffects.AppRoot.getCanvas().handleKey(-5);
        }
      }
    }
    // Only the active-item path above returns the item's answer; every other path reports false.
    return false;
  }
  
  public boolean handleKeyDown(int code)
  {
    // With no commands nothing is recorded, so pendingKeyAction keeps its current value.
    if (this.itemList.getCommandCount() == 0) {
      return false;
    }
    if (code == -6) {
      this.pendingKeyAction = 0;
    } else if (code == -7) {
      this.pendingKeyAction = (this.itemList.getCommandCount() == 2 ? 1 : -1);
    } else if (((code == -5) || (code == Canvas.KEY_NUM5)) && (this.menuOpened)) {
      this.pendingKeyAction = this.commandIndex;
    }
    return false;
  }
  
  public int indexOf(int resourceKey, int itemKey)
  {
    return this.itemList.indexOf(resourceKey, itemKey);
  }
  
  public void addFormItem(FormItem item)
  {
    this.itemList.addItem(item);
    this.refresher.update(this.itemList);
  }
  
  public void addObject(Object resource, short id)
  {
    addObjectWithCommands(resource, null, id);
  }
  
  /**
   * Wraps a StringItem, TextField, ChoiceGroup, TextBox or Image in the matching form item. The
   * checks are not exclusive, so the last matching type wins, and any other object leaves item
   * null. Without a container the wrapper is built and then dropped.
   */
  public void addObjectWithCommands(Object resource, Command[] commands, short parentId)
  {
    FormItem item = null;
    if ((resource instanceof StringItem))
    {
      StringItem str = (StringItem)resource;
      item = new TextItem(str, parentId);
      // On forms less than 128 high, text items get no margin.
      if (this.height < 128) {
        ((TextItem)item).setMargin(0);
      }
    }
    if ((resource instanceof TextField))
    {
      TextField field = (TextField)resource;
      item = new EditableTextItem(field, parentId);
    }
    if ((resource instanceof ChoiceGroup))
    {
      ChoiceGroup group = (ChoiceGroup)resource;
      item = new ChoiceItem(group, parentId);
    }
    if ((resource instanceof TextBox))
    {
      TextBox textBox = (TextBox)resource;
      item = new TextBoxItem(textBox, parentId);
    }
    if ((resource instanceof Image))
    {
      Image image = (Image)resource;
      item = new ImageItem(image, parentId, false);
    }
    // After each addition the updater recomputes the layout of the whole container.
    if (this.itemList != null)
    {
      this.itemList.addItemWithCommands(item, commands);
      this.refresher.update(this.itemList);
    }
  }
  
  /**
   * Only StringItem and TextField are wrapped here, and the wrapper is inserted at index rather
   * than appended.
   */
  public void addItemWithCommands(Item item, Command[] commands, short itemId, int index)
  {
    FormItem containerItem = null;
    if ((item instanceof StringItem))
    {
      StringItem str = (StringItem)item;
      containerItem = new TextItem(str, itemId);
      if (this.height < 128) {
        ((TextItem)containerItem).setMargin(0);
      }
    }
    if ((item instanceof TextField))
    {
      TextField field = (TextField)item;
      containerItem = new EditableTextItem(field, itemId);
    }
    if (this.itemList != null)
    {
      this.itemList.insertItemWithCommands(containerItem, commands, index);
      this.refresher.update(this.itemList);
    }
  }
  
  public void removeCommand(Command command)
  {
    if (this.itemList != null) {
      this.itemList.removeCommand(command);
    }
  }
  
  public void addCommand(Command command)
  {
    if (this.itemList != null) {
      this.itemList.addCommand(command);
    }
  }
  
  public void clearCommands()
  {
    if (this.itemList != null) {
      this.itemList.clearCommands();
    }
  }
  
  public void relayout()
  {
    if (this.itemList != null) {
      this.itemList.relayout();
    }
  }
  
  /**
   * Returns null when no resource has that key.
   */
  public Object getResource(short resourceKey)
  {
    return this.resources.getValue(resourceKey);
  }
  
  Object getResourceAt(int index)
  {
    return this.resources.getValueAt(index);
  }
  
  int getResourceIndex(short resourceKey)
  {
    return this.resources.indexOfKey(resourceKey);
  }
  
  public void addImageItem(Image image)
  {
    if (this.itemList != null) {
      this.itemList.addImageItem(image);
    }
  }
  
  public void removeImageItem(Image image)
  {
    if (this.itemList != null) {
      this.itemList.removeImageItem(image);
    }
  }
  
  public void replaceImageItem(Image image)
  {
    if (this.itemList != null) {
      this.itemList.replaceImageItem(image);
    }
  }
  
  // Rethrows any throwable, checked ones included, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
