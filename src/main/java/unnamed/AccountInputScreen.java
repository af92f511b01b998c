/*
 * Shows a form with an eight-digit numeric field for the other player's account and records the
 * result in the static account when a command arrives. Back stores -1 and OK stores the parsed
 * number; either sets done, which callers can read. The constructor resets account to -1, so a
 * value left by an earlier screen does not carry into a new one.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 *
 * <p>获取玩家想发送物品给对方</p>
 */
public final class AccountInputScreen implements CommandListener {

	/**
	 * 窗体
	 */
	private Form form;
	private Command backCommand;
	private Command okCommand;
	private TextField accountField;
	public boolean done = false;
	public static int account = -1;

	public AccountInputScreen() {
			account = -1;
			form = new Form("发送物品");
			okCommand = new Command("确认", Command.OK, 1);
			backCommand = new Command("返回", Command.CANCEL, 2);

			accountField = new TextField("对方帐号", "", 8, TextField.NUMERIC);

			form.addCommand(backCommand);
			form.addCommand(okCommand);
			form.append(accountField);
			form.setCommandListener(this);
	}

	public final void show(Display disp) {
		disp.setCurrent(form);
	}

	public final void release() {
		form = null;
		okCommand = null;
		backCommand = null;
		accountField = null;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Any command other than back is handled as OK.
		if (command.equals(backCommand)) {
			account = -1;
			done = true;
		} else {
			// OK with an empty field, or a lone minus sign, is ignored and leaves the form open with
			// done still false.
			if (accountField.getString().length() == 0)
				return;
			try {
				account = Integer.parseInt(accountField.getString());
			} catch (NumberFormatException notANumber) {
				return;
			}
		}
		done = true;
	}
}
