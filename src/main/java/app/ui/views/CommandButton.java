/*
 * Button that carries a fixed command id, exposed through CommandIdProvider, and filters out
 * touches while another window obscures it.
 */
package app.ui.views;

import android.content.Context;
import android.widget.Button;

public class CommandButton extends Button implements CommandIdProvider {
  private int commandId;

  /**
   * 
   * @param context  context
   * @param commandId  command id
   */
  
  public CommandButton(Context context, int commandId) {
    super(context);
    this.commandId = commandId;
    setFilterTouchesWhenObscured(true);
  }

  @Override
  public int getCommandId() {
    return this.commandId;
  }
}
