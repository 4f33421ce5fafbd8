/*
 * Carries out one registration on a background thread. It shows a progress form, builds a
 * form-urlencoded body from the register form's fields plus every entry DeviceProps collects, and
 * POSTs it to the server. The whole response is read into a string, and a leading '!' marks the
 * rest as an error message to show. Otherwise the "usrpwd" record store is replaced by one record
 * holding the username and password, whose presence MutoviewSurf.startApp later takes as proof of
 * registration. Every outcome ends on a form whose commands go to surf's commandAction.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

public final class RegisterThread extends Thread{
  public MutoviewSurf surf = null;
  /**
   * This field is reassigned for the progress, success and failure screens.
   */
  public Form resultForm = null;

  public RegisterThread(MutoviewSurf surf) { this.surf = surf; }

  public final void run(){
    String line = "";
    HttpConnection c = null;
    InputStream is = null;
    OutputStream os = null;
    try
    {
      resultForm = new Form("Connecting");
      Gauge gauge = new Gauge("Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
      resultForm.append(gauge);
      Display.getDisplay(surf).setCurrent(resultForm);
      resultForm.addCommand(surf.backCommand);
      // Back on the progress form returns the user to the menu while the request is still running;
      // the thread carries on and later replaces the screen with its result form.
      resultForm.setCommandListener(surf);
      Display.getDisplay(surf).setCurrent(resultForm);

      boolean error = false;
      Form errorForm = null;

      DeviceProps dprops = new DeviceProps(surf);
      dprops.collectProperties();

      String phoneno = surf.phoneField.getString();
      String email = surf.emailField.getString();
      // Body example: user "bob", password "secret1", phone "555" and email "b@x" give
      // usr=bob&pwd=secret1&ph=555&em= followed by the encoded email; the phone number is appended
      // without encoding.
      String content = "usr="+UrlEncoder.encode(surf.usernameField.getString())+"&pwd="+UrlEncoder.encode(surf.passwordField.getString())
                      +"&ph="+phoneno+"&em="+UrlEncoder.encode(email);
      // Each device property is appended as &key=value with only the value encoded, in whatever
      // order the enumeration yields.
      for(Enumeration keys = dprops.props.keys();keys.hasMoreElements();)
      {
        String key = (String)keys.nextElement();
        String value = (String)dprops.props.get(key);
        content += "&"+key+"="+UrlEncoder.encode(value);
      }

      // Open an HTTP Connection object
      c = (HttpConnection)Connector.open( "http://www.clipstream.example:20009/servlet/MiniClipServ?type=register&tie="+dprops.encodedHeader+"&cali=1", Connector.READ_WRITE);
      // Setup HTTP Request to POST
      c.setRequestMethod(HttpConnection.POST);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      c.setRequestProperty( "Content-Length", content.length()+"" );

      os = c.openOutputStream();
      // The body must be written before getResponseCode, because that call sends the request.
      os.write(content.getBytes());
      // Getting the response code will open the connection,
      // send the request, and read the HTTP response headers.
      // The headers are stored until requested.
      c.getResponseCode();

      is = c.openInputStream();
      int ch;
      int count = 0;

      // Read the response; a leading '!' marks an error message
      while(( ch = is.read())!= -1)
      {
        // count serves only to spot the first character. A reply of "!Name taken" sets error, and
        // the form later shows "Name taken"; an empty reply leaves line empty and counts as
        // success.
        count++;
        line = line + (char)ch;
        if( count == 1 )
        {
          if( ch == '!')
          {
            error = true;
            errorForm = new Form("Error");
          }
        }
      }
      // The streams are closed before the result screen is shown, and each close has its own catch
      // so that one failure does not skip the others.
      try{ is.close(); }catch(Exception ignore) {}
      try{ os.close(); }catch(Exception ignore) {}
      try{ c.close(); }catch(Exception ignore) {}

      if(error)
      {
        errorForm.append(line.substring(1));
        errorForm.addCommand(surf.backCommand);
        errorForm.setCommandListener( surf );
        Display.getDisplay(surf).setCurrent(errorForm);
        return;
      }

      boolean goodRegistration = false;

      DeviceProps.canUseRecordStore();
      try
      {
        // Deleting first leaves the store with just the new record; deleting a store that does not
        // exist throws, so the catch is empty.
        RecordStore.deleteRecordStore("usrpwd");
      }
      catch(Exception e2) { }
      try
      {
        RecordStore rs = RecordStore.openRecordStore("usrpwd", true);
        // Username and password are stored separated by the record separator character
        String data = surf.usernameField.getString()+'\u001e'+surf.passwordField.getString();
        byte[] brec = data.getBytes();
        rs.addRecord(brec, 0, brec.length);
        rs.closeRecordStore();
        // This flag is set only after the record is written and the store closed, so any failure
        // in between leads to the error form.
        goodRegistration = true;
      }
      catch(Exception e) { e.printStackTrace(); }
      if( goodRegistration )
      {
        resultForm = new Form( "Registration Result");
        // On the next launch, startApp finds the store and goes straight to the browser.
        resultForm.append("Registered OK. Please restart the application.");
        resultForm.addCommand( surf.exitCommand );
        resultForm.setCommandListener( surf );
        Display.getDisplay(surf).setCurrent(resultForm);
        return;
      }
      else
      {
        resultForm = new Form("Error");
        resultForm.append("Couldn't access RecordStore.");
        resultForm.addCommand( surf.exitCommand );
        resultForm.setCommandListener( surf );
        Display.getDisplay(surf).setCurrent(resultForm);
        return;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Any of is, os and c may still be null if the failure came early; the close then throws and
      // is ignored.
      try{ is.close(); }catch(Exception ignore) {}
      try{ os.close(); }catch(Exception ignore) {}
      try{ c.close(); }catch(Exception ignore) {}
      resultForm = new Form("Error");
      resultForm.append("Couldn't connect to the server.");
      // Unlike the RecordStore error, this form offers Back, so the user can reach the menu and
      // try again.
      resultForm.addCommand(surf.backCommand);
      resultForm.setCommandListener(surf);
      Display.getDisplay(surf).setCurrent(resultForm);
    }
  }
}
