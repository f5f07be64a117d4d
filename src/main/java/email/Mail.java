/*
 * Sends email through one mail session built once from the site's settings and reused by every
 * send. send builds a MIME message from the mail_from address, with a UTF-8 subject and a body of
 * plain text or HTML. Any MessagingException comes back wrapped in a RuntimeException.
 */
package email;

import db.Site;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

public class Mail
	{
	private String m_from;
	private Session m_session;


	public Mail(Site site)
	// Send through the SMTP server at the settings' smtp_host and smtp_port, from mail_from.
		{
		Properties properties = new Properties();
		properties.setProperty("mail.smtp.host", site.getSetting("smtp_host"));
		properties.setProperty("mail.smtp.port", site.getSetting("smtp_port"));
		m_session = Session.getInstance(properties);
		m_from = site.getSetting("mail_from");
		}


	public void send(String to, String subject, String text, boolean html)
		{
		try
			{
			MimeMessage message = new MimeMessage(m_session);
			message.setFrom(new InternetAddress(m_from));
			// InternetAddress.parse takes a comma-separated list, so to may name several
			// recipients.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject, "UTF-8");
			// html chooses a text/html body; otherwise text is sent as plain text.
			if (html)
				message.setContent(text, "text/html; charset=UTF-8");
			else
				message.setText(text, "UTF-8");
			Transport.send(message);
			}
		catch (MessagingException e) { throw new RuntimeException(e); }
		}
	}
