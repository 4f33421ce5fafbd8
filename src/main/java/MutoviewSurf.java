/*
 * Drives the front end of a MIDlet. On start it checks for a record store named "usrpwd": if one
 * exists it hands a fixed URL to the platform browser and exits, and otherwise it shows a
 * two-entry menu. The first entry opens a welcome page the same way. The second shows either an
 * "Already registered" notice or the terms, and agreeing to the terms leads to a form of four text
 * fields. commandAction routes every command by reference, validates the username and password,
 * and passes the filled form to a RegisterThread, which reads the public fields and commands
 * directly.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MutoviewSurf extends MIDlet implements CommandListener{
	public Command exitCommand;
	public Command selectCommand;
	public Command backCommand;
	public Command agreeCommand;
	public Command registerCommand = null;
	public List menuList = null;
	/**
	 * showRegisterForm creates these fields and both commandAction and RegisterThread read them,
	 * so they are null until the register form has been shown once.
	 */
	public TextField usernameField, passwordField, phoneField, emailField = null;
	/**
	 * These characters are rejected in usernames and passwords, and they are listed as they stand
	 * in the validation error text.
	 */
	public char[] invalidChars = new char[]{'/','\\',':','*','?','!','<','>','|','\"'};
	public String platform = null;
	public String locale = null;
	public String smscAddress = null;

	public MutoviewSurf(){
		exitCommand = new Command("Exit", Command.EXIT, 1);
		// This is the list's select command, so it fires when an entry of the implicit menuList is
		// chosen; commandAction then reads getSelectedIndex to tell "GO!" (0) from "Register" (1).
		selectCommand = new Command("Select", Command.BACK, 0);
		agreeCommand = new Command("I Agree", Command.OK, 1);
		registerCommand = new Command("Register", Command.OK, 1);
		backCommand = new Command("Back", Command.OK, 1);
		menuList = new List("Clipstream Surf", List.IMPLICIT, new String[]{"GO!", "Register"}, null);

		// System.getProperty returns null for any property the device does not define, so each of
		// these three fields may stay null.
		platform = System.getProperty("microedition.platform");
		locale = System.getProperty("microedition.locale");
		smscAddress = System.getProperty("wireless.messaging.sms.smsc");
	}

	public void startApp(){
		RecordStore rs = null;
		try
		{
			// A stored login means the user is already registered: go straight to the browser
			rs = RecordStore.openRecordStore("usrpwd", false);
			// Only the existence of "usrpwd" matters here: opening it with createIfNecessary false
			// throws when the store is missing, which sends control to the catch and the menu.
			try{ rs.closeRecordStore(); }catch(Exception e1) {}
			String source = "http://www.clipstream.example:20009/servlet/MyClip?type=mdocs1";
			try{ platformRequest(source); }
			catch(Exception e){
				Alert alert = new Alert("Error", "Browser could not be loaded.", null, null);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(this).setCurrent(alert);
				// If the request fails, the alert stays up and the MIDlet keeps running instead of
				// exiting.
				return;
			}
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		catch(Exception e){
			// rs is still null when the open itself failed, so this close throws and the inner
			// catch swallows it.
			try{ rs.closeRecordStore(); }catch(Exception e1){}
			menuList.setSelectCommand(selectCommand);
			menuList.addCommand(exitCommand);
			menuList.setCommandListener(this);
			Display.getDisplay(this).setCurrent(menuList);
		}
	}

	public void pauseApp(){ }
	public void destroyApp(boolean unconditional){}

	public void commandAction(Command c, Displayable d){
		// Commands are matched by reference against the instances created in the constructor.
		if( c == exitCommand ){
			destroyApp(false);
			notifyDestroyed();
		}
		else if( c == selectCommand ){
			if( menuList.getSelectedIndex() == 0 ){
				// The MIDlet exits once the platform accepts the request, as startApp does for
				// registered users.
				try{ platformRequest("http://www.clipstream.example:20009/servlet/MyClip?type=mdocs&doc=Welcome"); }
				catch(Exception e){
					Alert alert = new Alert("Error", "Browser could not be loaded.", null, null);
					alert.setTimeout(Alert.FOREVER);
					Display.getDisplay(this).setCurrent(alert);
					return;
				}
				destroyApp(false);
				notifyDestroyed();
			}
			else if( menuList.getSelectedIndex() == 1 ) showRegistrationStatus();
		}
		else if( c == backCommand ) Display.getDisplay(this).setCurrent(menuList);
		else if( c == agreeCommand ) showRegisterForm();
		else if( c == registerCommand ){
			String username = usernameField.getString();
			String password = passwordField.getString();

			if(    (!isValidUsername(username))
			     ||(!isValidPassword(password))
			  )
			{

				Alert alert = new Alert("Error");
				alert.setTimeout(Alert.FOREVER);
				alert.setString("Username/password invalid. Username needs to be at least 3 and password needs to be at least 6 plain alphanumeric chars and not contain "+(new String(invalidChars)) );
				Display.getDisplay(this).setCurrent(alert);
				return;
			}
			// The network exchange runs on its own thread, so commandAction returns at once; the
			// thread reads usernameField and the other fields itself.
			RegisterThread registerThread = new RegisterThread(this);
			registerThread.start();
		}
	}

	public final void showRegistrationStatus(){
		try{
			// This is the same existence test as in startApp: an existing "usrpwd" store means an
			// earlier registration was saved, and a missing one throws into the catch that shows
			// the terms.
			RecordStore rs = RecordStore.openRecordStore("usrpwd", false);
			try{ rs.closeRecordStore(); }catch(Exception e1) {}
			Form form= new Form("Error");
			form.append("Already registered.");
			form.addCommand(backCommand);
			form.setCommandListener(this);
			Display.getDisplay(this).setCurrent(form);
		}
		catch(Exception e1){
			try{
				Form form = new Form("Terms and Conditions");
				form.append(new StringItem("About", "This service allows users to post their recordings and videos to the clipstream.example site."));
				form.append(new StringItem("Terms", "By using this service you agree to acknowledge that you will not:"));
				form.append(new StringItem("(A)","submit material that is copyrighted, protected by trade secret or otherwise subject to third party proprietary rights, including privacy and publicity rights, unless you are the owner of such rights or have permission from their rightful owner to post the material and to grant Clipstream all of the license rights granted herein;"));
				form.append(new StringItem("(B)","publish falsehoods or misrepresentations that could damage Clipstream or any third party;"));
				form.append(new StringItem("(C)","submit material that is unlawful, obscene, defamatory, libelous, threatening, pornographic, harassing, hateful, racially or ethnically offensive, or encourages conduct that would be considered a criminal offense, give rise to civil liability, violate any law, or is otherwise inappropriate; "));
				form.append(new StringItem("(D)","post advertisements or solicitations of business;"));
				form.append(new StringItem("(E)","impersonate another person"));
				form.addCommand(backCommand);
				// I Agree goes through commandAction to showRegisterForm.
				form.addCommand(agreeCommand);
				form.setCommandListener(this);
				Display.getDisplay(this).setCurrent(form);
			}
			catch( Exception e2 ) { e2.printStackTrace(); }
		}
	}

	public final void showRegisterForm(){
		try{
			// New fields are built on every visit, so text entered earlier is dropped; the limit
			// is 20 characters for the first three fields and 30 for email.
			usernameField = new TextField("Username", "",20, TextField.ANY);
			passwordField = new TextField("Password", "",20, TextField.PASSWORD );
			phoneField = new TextField("Phone No.", "",20, TextField.NUMERIC );
			emailField = new TextField("Email", "",30, TextField.EMAILADDR );
			Form form = new Form("Register");
			form.append(usernameField);
			form.append(passwordField);
			form.append(phoneField);
			form.append(emailField);
			form.addCommand(backCommand);
			form.addCommand(registerCommand);
			form.setCommandListener(this);
			Display.getDisplay(this).setCurrent(form);
		}
		catch( Exception e2 ) { e2.printStackTrace(); }
	}

	// Accepts only letters, digits and spaces, at least 3 characters long
	public final boolean isValidUsername(String username){
		for(int i=0;i<invalidChars.length;i++){
			if( username.indexOf(invalidChars[i]) != -1 ) return false;
		}
		for(int i=0;i<username.length();i++){
			// The four range checks let through only space, digits and ASCII letters; for example,
			// in "ab_c" the '_' lies between 'Z' and 'a', so the second check rejects it.
			if( (username.charAt(i) < '0') && (username.charAt(i) != ' ') ) return false;
			if( (username.charAt(i) > 'Z') && (username.charAt(i) < 'a') ) return false;
			if( (username.charAt(i) > '9') && (username.charAt(i) < 'A') ) return false;
			if( username.charAt(i) > 'z' ) return false;
		}
		// The length test runs after the character checks, so an empty string or "ab" passes both
		// loops and is rejected here.
		if(username.length() < 3) return false;
		return true;
	}

	// Accepts only letters, digits and spaces, at least 6 characters long
	public final boolean isValidPassword(String password){
		for(int i=0;i<invalidChars.length;i++){
			if( password.indexOf(invalidChars[i]) != -1 ) return false;
		}
		for(int i=0;i<password.length();i++){
			// These are the same range checks as in isValidUsername; for example, "abc de" passes,
			// because the space is the one character below '0' that is allowed and the string has
			// six characters.
			if( (password.charAt(i) < '0') && (password.charAt(i) != ' ') ) return false;
			if( (password.charAt(i) > 'Z') && (password.charAt(i) < 'a') ) return false;
			if( (password.charAt(i) > '9') && (password.charAt(i) < 'A') ) return false;
			if( password.charAt(i) > 'z' ) return false;
		}
		if(password.length() < 6) return false;
		return true;
	}
}
