/*
 * Holds what every form item shares: a layout box, content size, selection flags, a parent link
 * and up to MAX_COMMANDS commands, while subclasses supply painting, state update and key
 * handling. The command array is created on the first add, and its first commandCount slots stay
 * filled in ascending priority order.
 */
package com.config;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class FormItem
  implements ConfigConstants
{
  public int layoutX;
  public int layoutY;
  public int layoutWidth;
  public int layoutHeight;
  protected short resourceKey;
  protected int contentWidth;
  protected int contentHeight;
  protected static final int MAX_COMMANDS = 10;
  protected Command[] commands;
  protected int commandCount;
  protected FormItem parent;
  public boolean selectable;
  public boolean editable;
  
  public FormItem()
  {
    this.commandCount = 0;
  }
  
  public abstract void paint(Graphics graphics, int paramInt1, boolean paramBoolean1, boolean paramBoolean2, int x, int y, int width, int height);
  
  protected abstract void updateState();
  
  public abstract int handleKey(int keyCode);
  
  /**
   * Drops the parent link and the whole command list; the next addCommand creates a fresh array.
   */
  public void reset()
  {
    this.parent = null;
    if (this.commands != null) {
      for (int i = 0; i < this.commands.length; i++) {
        this.commands[i] = null;
      }
    }
    this.commands = null;
    this.commandCount = 0;
  }
  
  public void onCommand(Command cmd) {}
  
  public void addCommand(Command cmd)
  {
    if (cmd == null) {
      return;
    }
    if (this.commands == null) {
      this.commands = new Command[MAX_COMMANDS];
    }
    // A full list ignores the new command, as it does null and a command already present by
    // identity.
    if (this.commandCount == MAX_COMMANDS) {
      return;
    }
    for (int i = 0; i < this.commandCount; i++) {
      if (this.commands[i] == cmd) {
        return;
      }
    }
    // Insert before the first command with a strictly higher priority, so equal priorities keep
    // arrival order: with priorities 1, 3, 3 a new 3 goes to slot 3 and a new 2 to slot 1.
    int pos = this.commandCount;
    for (int i = 0; i < this.commandCount; i++) {
      if (this.commands[i].getPriority() > cmd.getPriority())
      {
        pos = i;
        break;
      }
    }
    for (int i = this.commandCount; i > pos; i--) {
      this.commands[i] = this.commands[(i - 1)];
    }
    this.commands[pos] = cmd;
    this.commandCount += 1;
  }
  
  public void clearCommands()
  {
    while (this.commandCount != 0) {
      removeCommand(this.commands[0]);
    }
  }
  
  public void removeCommand(Command cmd)
  {
    int position = -1;
    for (int i = 0; i < this.commandCount; i++) {
      if (cmd == this.commands[i]) {
        position = i;
      }
    }
    if (position < 0) {
      return;
    }
    // When the array is full, one fewer slot is shifted so the copy never reads past the end: with
    // 10 entries and position 0, slots 1 to 9 move down and slot 9 is then cleared.
    int count = this.commandCount == this.commands.length ? this.commandCount - 1 : this.commandCount;
    
    System.arraycopy(this.commands, position + 1, this.commands, position, count - position);
    
    this.commands[(this.commandCount - 1)] = null;
    this.commandCount -= 1;
  }
  
  public void onSelect() {}
  
  public void onDeselect() {}
  
  public boolean handleCommandKey(int keyCode)
  {
    return false;
  }
  
  public int getFirstSelectableIndex()
  {
    return -1;
  }
  
  public int getLastSelectableIndex()
  {
    return -1;
  }
}
