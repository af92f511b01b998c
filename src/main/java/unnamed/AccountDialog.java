/*
 * Shows a form that asks for an activation account, an activation password and a role name. When a
 * command arrives, it stores the entries in static fields of MudClient and PlayerData, or calls
 * GameMain.exitGame on the back command. The caller builds the dialog, passes a Display to show,
 * and watches done, which becomes true after exit or once a role name is entered. releaseFields
 * drops every reference, so call it only after the form is no longer current.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AccountDialog implements CommandListener
{
	private Form form;
	private Command backCommand;
	private Command okCommand;
	private TextField activationField;
	private TextField passwordField;
	private TextField roleNameField;
	public boolean done = false;

	public AccountDialog() {
		this.form = new Form("初始化游戏资料");
		// Command type 4 is Command.OK and type 3 is Command.CANCEL. The CANCEL command is the one
		// that exits the game.
		this.okCommand = new Command("确认", 4, 1);
		this.backCommand = new Command("退出", 3, 2);
		// Constraint 2 is TextField.NUMERIC and 8 is the length limit, so both numbers have at
		// most eight digits. The role name uses constraint 0 (ANY) and a limit of six characters.
		this.activationField = new TextField("激活帐号", "", 8, 2);
		this.passwordField = new TextField("激活密码", "", 8, 2);
		this.roleNameField = new TextField("角色名称", "", 6, 0);
		this.form.addCommand(this.backCommand);
		this.form.addCommand(this.okCommand);
		this.form.append(this.activationField);
		this.form.append(this.passwordField);
		this.form.append(this.roleNameField);
		this.form.append("拥有激活帐号后才能使用本游戏，购买请登录www.gamestore.example。\nGAMESTORE 反侵略\nCopyLeft 2010");
		this.form.setCommandListener(this);
	}

	public void show(Display display) {
		display.setCurrent(this.form);
	}

	public void releaseFields() {
		this.form = null;
		this.okCommand = null;
		this.backCommand = null;
		this.activationField = null;
		this.passwordField = null;
		this.roleNameField = null;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command.equals(this.backCommand)) {
			GameMain.exitGame();
		} else {
			// An empty field is stored as -1 rather than being parsed.
			if (this.activationField.getString().length() == 0) {
				MudClient.userId = -1;
			} else {
				MudClient.userId = Integer.parseInt(this.activationField.getString());
			}
			if (this.passwordField.getString().length() == 0) {
				MudClient.clientCode = -1;
			} else {
				MudClient.clientCode = Integer.parseInt(this.passwordField.getString());
			}
			// With no role name the method returns before done is set, so the form stays up,
			// although userId and clientCode have already been overwritten.
			if (this.roleNameField.getString().length() == 0) {
				return;
			}
			PlayerData.playerName = this.roleNameField.getString();
		}
		// Reached after the exit command as well as after a complete entry.
		this.done = true;
	}
}
