/*
 * Swing dialogs collect connection settings, login details and a new password in modal JOptionPane
 * boxes, and read the fields only after the box closes, so dismissing a box never cancels
 * anything. The login and password dialogs both pass their text to hashPassword, which builds a
 * salted string around the username as filtered by stripFormatting and returns its SHA-1 digest.
 * If SHA-1 or UTF-8 is unavailable, an error box is shown and the process exits with status 1.
 */
import java.awt.Component;
import java.awt.GridLayout;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class Dialogs {
  public static class ConnectInfo {
    public final String host;
    public final int port; // -1 if invalid
    public final boolean useSsl;
    public ConnectInfo(String host, int port, boolean useSsl) {
      this.host = host;
      this.port = port;
      this.useSsl = useSsl;
    }
  }
  public static class LoginInfo {
    public final String username; // not stripped
    public final byte[] passhash;
    public LoginInfo(String username, byte[] passhash) {
      this.username = username;
      this.passhash = passhash;
    }
  }
  /**
   * Pass null for defaultHost or -1 for defaultPort to leave that field blank.
   */
  public static ConnectInfo showConnectDialog(Component parent, String defaultHost, int defaultPort, boolean defaultSsl) {
    JTextField host = new JTextField();
    JTextField port = new JTextField();
    JCheckBox ssl = new JCheckBox("SSL mode", defaultSsl);
    if (defaultHost != null) {
      host.setText(defaultHost);
    }
    if (defaultPort != -1) {
      port.setText(String.valueOf(defaultPort));
    }
    JComponent dialog = new JPanel();
    dialog.setLayout(new GridLayout(3, 2));
    dialog.add(new JLabel("host:"));
    dialog.add(host);
    dialog.add(new JLabel("port:"));
    dialog.add(port);
    dialog.add(new JLabel(""));
    dialog.add(ssl);
    JOptionPane.showMessageDialog(parent, dialog, "Connect",
				  JOptionPane.PLAIN_MESSAGE);
    int realPort;
    // Port text that Integer.parseInt rejects, such as "" or "80a", becomes -1, the value
    // ConnectInfo uses for an invalid port.
    try {
      realPort = Integer.parseInt(port.getText());
    } catch (Exception e) {
      realPort = -1;
    }
    return new ConnectInfo(host.getText(), realPort, ssl.isSelected());
  }
  /**
   * The username comes back exactly as typed. Only the hash sees the stripped form, so "Admin 1"
   * is returned unchanged but hashed as "Admin1".
   */
  public static LoginInfo showLoginDialog(Component parent, String salt) {
    JTextField username = new JTextField("administrator");
    JTextField password = new JPasswordField();
    JComponent dialog = new JPanel();
    dialog.setLayout(new GridLayout(2, 2));
    dialog.add(new JLabel("username:"));
    dialog.add(username);
    dialog.add(new JLabel("password:"));
    dialog.add(password);
    JOptionPane.showMessageDialog(parent, dialog, "Log In",
				  JOptionPane.PLAIN_MESSAGE);
    String usernameString = username.getText();
    byte[] hash = null;
    String passwordString = password.getText();
    try {
      hash = hashPassword(salt, usernameString, passwordString);
    } catch (NoSuchAlgorithmException e) {
      JOptionPane.showMessageDialog(parent, "Java implementation missing SHA-1 hash algorithm.", "Fatal Error", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    } catch (UnsupportedEncodingException e) {
      // this should never happen, because UTF-8 is guaranteed
      JOptionPane.showMessageDialog(parent, "Java implementation missing UTF-8 encoding.", "Fatal Error", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
    return new LoginInfo(usernameString, hash);
  }
  public static byte[] showPasswordDialog(Component parent, String salt, String username) {
    JTextField password = new JPasswordField();
    JTextField confirmation = new JPasswordField();
    JComponent dialog = new JPanel();
    dialog.setLayout(new GridLayout(3, 2));
    dialog.add(new JLabel("username:"));
    dialog.add(new JLabel(username));
    dialog.add(new JLabel("password:"));
    dialog.add(password);
    dialog.add(new JLabel("confirm:"));
    dialog.add(confirmation);
    JOptionPane.showMessageDialog(parent, dialog, "Change Password",
				  JOptionPane.PLAIN_MESSAGE);
    String passwordString = password.getText();
    String confirmationString = confirmation.getText();
    // The error box wraps the same panel, so the same password fields are reused and read again
    // after each retry.
    JComponent errorMessage = Box.createVerticalBox();
    errorMessage.add(new JLabel("Passwords didn't match; try again."));
    errorMessage.add(dialog);
    // The loop repeats until both entries are equal, clearing both fields each time. Two empty
    // entries count as a match and are accepted.
    while (!passwordString.equals(confirmationString)) {
      password.setText("");
      confirmation.setText("");
      JOptionPane.showMessageDialog(parent, errorMessage, "Change Password",
				    JOptionPane.PLAIN_MESSAGE);
      passwordString = password.getText();
      confirmationString = confirmation.getText();
    }
    byte[] hash = null;
    try {
      hash = hashPassword(salt, username, passwordString);
    } catch (NoSuchAlgorithmException e) {
      JOptionPane.showMessageDialog(parent, "Java implementation missing SHA-1 hash algorithm.", "Fatal Error", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    } catch (UnsupportedEncodingException e) {
      // this should never happen, because UTF-8 is guaranteed
      JOptionPane.showMessageDialog(parent, "Java implementation missing UTF-8 encoding.", "Fatal Error", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
    return hash;
  }
  /**
   * Keeps only the characters that Character.isLetterOrDigit accepts, in order. The array is sized
   * to the input as an upper bound, and pos counts the characters kept. For example, "a-b c" gives
   * "abc".
   */
  static String stripFormatting(String s) {
    char[] array = new char[s.length()];
    int pos = 0;
    for (int i = 0; i < array.length; ++i) {
      char c = s.charAt(i);
      if (Character.isLetterOrDigit(c)) {
	array[pos++] = c;
      }
    }
    return new String(array, 0, pos);
  }
  /**
   * The digest input is salt, username, password length in chars and password, separated by single
   * spaces and encoded as UTF-8. For example, salt "s", username "a-b" and password "pw" give "s
   * ab 2 pw". The login and password dialogs must both use this same layout for their hashes to
   * match.
   */
  static byte[] hashPassword(String salt, String username, String password) throws NoSuchAlgorithmException,
										      UnsupportedEncodingException {
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    return sha1.digest((new StringBuffer()).append(salt).append(" ").append(stripFormatting(username )).append(" ").append(password.length()).append(" ").append(password).toString().getBytes("UTF-8"));
  }
}
