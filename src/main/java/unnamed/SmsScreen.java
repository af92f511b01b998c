/*
 * Shows a form for a numeric target account (up to 8 digits) and up to 70 characters of message
 * text. On OK it stores these in the static fields selectedAccount and messageText, then sets
 * done. The back command clears both statics to -1 and "" and also sets done, so readers can tell
 * the form was cancelled from selectedAccount being -1. Each new instance resets selectedAccount
 * but leaves messageText from any earlier use.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SmsScreen implements CommandListener
{
	private Form form;
	private Command backCommand;
	private Command okCommand;
	private TextField accountField;
	private TextField contentField;
	public boolean done = false;
	public static int selectedAccount = -1;
	public static String messageText = "";

	public SmsScreen() {
		// Resets the shared result so a value from an earlier screen is not read as this one's
		// choice.
		selectedAccount = -1;
		this.form = new Form("发送短信");
		this.okCommand = new Command("确认", Command.OK, 1);
		this.backCommand = new Command("返回", Command.CANCEL, 2);
		this.accountField = new TextField("对方帐号", "", 8, TextField.NUMERIC);
		this.contentField = new TextField("内容", "", 70, TextField.ANY);
		this.form.addCommand(this.backCommand);
		this.form.addCommand(this.okCommand);
		this.form.append(this.accountField);
		this.form.append(this.contentField);
		this.form.setCommandListener(this);
	}

	public void show(Display display) {
		display.setCurrent(this.form);
	}

	/**
	 * Call only after the form is no longer current, because commandAction reads these fields.
	 */
	public void releaseFields() {
		this.form = null;
		this.okCommand = null;
		this.backCommand = null;
		this.accountField = null;
		this.contentField = null;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command.equals(this.backCommand)) {
			selectedAccount = -1;
			messageText = "";
			this.done = true;
		} else {
			// Without an account number (empty, or a lone minus sign) the screen stays open and done
			// is left false.
			if (this.accountField.getString().length() == 0) {
				return;
			}
			try {
				selectedAccount = Integer.parseInt(this.accountField.getString());
			} catch (NumberFormatException notANumber) {
				return;
			}
			// The text is trimmed and may end up empty. An empty message is still accepted and
			// done is set.
			messageText = this.contentField.getString().trim();
		}
		this.done = true;
	}
}
