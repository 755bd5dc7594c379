/*
 * Checks which of two SSH libraries, JSch or sshj, can log in to the SFTP server described by
 * SftpSettingsVo, then reads a JSON file from the configured directory with that library and
 * returns it in a ServiceResponse. Callers run checkSftpConnect first and pass its result to
 * readHrmsFile, which uses JSch for 2 and sshj for any other value. Each method opens and closes
 * its own session, and no connection is kept between calls. Every path reads the settings the same
 * way: a blank directory becomes ".", a non-blank stored password goes through CryptoUtil.decrypt,
 * and nothing connects unless host and user are both non-blank.
 */
package com.lantetia.apps.util;

import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.settings.SftpSettingsVo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.InputStream;
import java.security.PublicKey;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.RemoteFile;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.sftp.SFTPException;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpClientUtil {
	public static final Logger logger = LoggerFactory.getLogger(SftpClientUtil.class);

	private SftpClientUtil() {}
	
	// Returns 1 when no connection works, 2 when JSch connects, 3 when sshj connects.
	public static int checkSftpConnect(SftpSettingsVo settings) {
    	// Starts at 1 and is raised only by an attempt that returns without throwing; JSch is
    	// tried first, so sshj runs only when the JSch attempt threw.
    	int connectType = 1;
		// Any exception, such as an auth failure, a timeout or a missing directory, leaves
		// connectType unchanged and moves on to the next step.
		try {
			checkJschSftpConnect(settings);
			connectType = 2;
		} catch (Exception e) {
			
		}
		if (1 == connectType) {
			try {
				checkSshjSftpConnect(settings);
				connectType = 3;
			} catch (Exception e) {
				
			}
		}
		return connectType;
    }
	
	/**
	 * Login, opening an sftp channel and the cd into the directory must all work; a failure
	 * reaches checkSftpConnect as an exception, not as a false return.
	 */
	private static boolean checkJschSftpConnect(SftpSettingsVo settings) throws Exception {
		String host = settings.getHostName();
		// NumberUtils.toInt gives 0 for a null or non-numeric port, e.g. "22" becomes 22 but "ssh"
		// becomes 0.
		int port =NumberUtils.toInt(settings.getPort());
		String user = settings.getUserName();
		String passwordStr = settings.getPassword();
		String fileDir = settings.getDirectory();
		fileDir = StringUtils.isNotBlank(fileDir) ? fileDir : ".";
		String password = StringUtils.isNotBlank(passwordStr) ? CryptoUtil.decrypt(passwordStr) : "";
		if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(user)) {
			Session session = null;
			try {
				JSch jsch = new JSch();
				session = jsch.getSession(user, host, port);

	            UserInfo userInfo = new SftpUserInfo(password);
	            session.setUserInfo(userInfo);
	            // The 15000 ms timeout bounds how long the connect and later socket reads can
	            // block.
	            session.setTimeout(15000);
	            session.connect();

	            Channel channel = session.openChannel("sftp");
	            channel.connect();

	            ChannelSftp c = (ChannelSftp) channel;
	            // cd throws SftpException when the directory is missing or can't be entered, so a
	            // successful check also proves the directory is usable.
	            c.cd(fileDir);
			} finally {
				// Disconnecting the session also ends the sftp channel opened on it, whether or
				// not cd succeeded.
				if (session != null) {
					session.disconnect();	
				}
			}
		}
		return true;
	}

	/**
	 * Performs the same check through sshj: connect, password auth, then a directory listing; the
	 * nested finally blocks close the SFTP client before the SSH client.
	 */
	private static boolean checkSshjSftpConnect(SftpSettingsVo settings) throws Exception {
		String host = settings.getHostName();
		int port = NumberUtils.toInt(settings.getPort());
		String user = settings.getUserName();
		String passwordStr = settings.getPassword();
		String fileDir = settings.getDirectory();
		fileDir = StringUtils.isNotBlank(fileDir) ? fileDir : ".";
		String password = StringUtils.isNotBlank(passwordStr) ? CryptoUtil.decrypt(passwordStr) : "";
		if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(user)) {

			SSHClient ssh = new SSHClient();
			ssh.addHostKeyVerifier(new InMemoryHostKeyVerifier());
			ssh.connect(host, port);
			try {
				ssh.authPassword(user, password);

				SFTPClient sftp = ssh.newSFTPClient();
				try {
					// Listing throws when the directory can't be read, which is how the directory
					// is validated on this path.
					sftp.ls(fileDir);
					
				} finally {
					sftp.close();
				}
			} finally {
				ssh.close();
			}
			
		}
		return true;
	}

    public static class InMemoryHostKeyVerifier implements HostKeyVerifier {
        public boolean verify(String hostname, int port, PublicKey key) {
            return true; // don't bother verifying
        }
    }
    
    public static class SftpUserInfo implements UserInfo {
        private String password;
        
		public SftpUserInfo(String password) {
			this.password = password;
		}

		@Override
		public String getPassphrase() {
			return this.password;
		}

		@Override
		public String getPassword() {
			return this.password;
		}

		@Override
		public boolean promptPassword(String message) {
			return true;
		}

		@Override
		public boolean promptPassphrase(String message) {
			return true;
		}

		@Override
		public boolean promptYesNo(String message) {
			return true;
		}

		@Override
		public void showMessage(String message) {
			
		}
    }
    
	/**
	 * Only 2 selects JSch; a 1 from checkSftpConnect still leads to an sshj attempt.
	 */
	public static ServiceResponse<JsonObject> readHrmsFile(SftpSettingsVo settings, int connectType) {
		ServiceResponse<JsonObject> response = ServiceResponse.createInstance();
    	if (connectType == 2) {
			return readHrmsJschFile(settings, response);
		} else {
			return readHrmsSshjFile(settings, response);
		}
    }
	
	/**
	 * Failures are added to the response as messages instead of being thrown: a JSON parse failure
	 * and a failed get each have their own message, and anything else, including a login failure,
	 * falls to the outer catch with the connect error message.
	 */
	private static ServiceResponse<JsonObject> readHrmsJschFile(SftpSettingsVo settings, ServiceResponse<JsonObject> response) {
    	I18n i18n = BeanCreator.getBean(I18n.class);
		try {
	    	String host = settings.getHostName();
	    	int port =NumberUtils.toInt(settings.getPort());
	    	String user = settings.getUserName();
    		String passwordStr = settings.getPassword();
			String fileDir = settings.getDirectory();
			fileDir = StringUtils.isNotBlank(fileDir) ? fileDir : ".";
			String password = StringUtils.isNotBlank(passwordStr) ? CryptoUtil.decrypt(passwordStr) : "";
	    	if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(user)) {
				Session session = null;
				try {
					JSch jsch = new JSch();
					session = jsch.getSession(user, host, port);

		            UserInfo userInfo = new SftpUserInfo(password);
		            session.setUserInfo(userInfo);
		            session.setTimeout(15000);
		            session.connect();

		            Channel channel = session.openChannel("sftp");
		            channel.connect();

		            ChannelSftp c = (ChannelSftp) channel;
		            // cd sits outside the inner try, so a missing directory is reported with the
		            // connect error, not the file-not-found one.
		            c.cd(fileDir);
		            String fileName = settings.getFileName();
		            try {
		            	// After the cd, the bare file name resolves against the configured
		            	// directory.
		            	InputStream fileStream = c.get(fileName);
		            	
		    			String fileJson = IOUtils.toString(fileStream, "UTF-8");
		    			JsonParser parser = new JsonParser();
				        // trim strips surrounding whitespace before parsing; a top-level JSON
				        // array or primitive parses, but getAsJsonObject then throws
				        // IllegalStateException, which only the outer catch handles.
				        JsonObject jsonData = parser.parse(fileJson.trim()).getAsJsonObject();
				        response.setInstance(jsonData);
		    		} catch (JsonSyntaxException e) {
		    			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.file.json.error.message"));
		    			logger.error(i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.file.json.error.message"), e);
		    		} catch (SftpException e) {
		    			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.file.not.fount.error"));
		    			logger.error(i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.file.not.fount.error"), e);
		    		}
				} finally {
					if (session != null) {
						session.disconnect();	
					}
				}
	    	}
		} catch (Exception e) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.sftp.connect.error"));
			logger.error(i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.sftp.connect.error"), e);
		}
		return response;
    }

	/**
	 * Follows the same flow through sshj; SFTPClient keeps no current directory here, so the file
	 * path is joined with buildPath instead of a cd.
	 */
	private static ServiceResponse<JsonObject> readHrmsSshjFile(SftpSettingsVo settings, ServiceResponse<JsonObject> response) {
    	I18n i18n = BeanCreator.getBean(I18n.class);
		try {
	    	String host = settings.getHostName();
	    	int port = NumberUtils.toInt(settings.getPort());
	    	String user = settings.getUserName();
    		String passwordStr = settings.getPassword();
			String fileDir = settings.getDirectory();
			fileDir = StringUtils.isNotBlank(fileDir) ? fileDir : ".";
			String password = StringUtils.isNotBlank(passwordStr) ? CryptoUtil.decrypt(passwordStr) : "";
	    	if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(user)) {
	    		SSHClient ssh = new SSHClient();
				ssh.addHostKeyVerifier(new InMemoryHostKeyVerifier());
				ssh.connect(host, port);
				try {
					ssh.authPassword(user, password);

					SFTPClient sftp = ssh.newSFTPClient();
					// ls runs outside the file catches, so an unreadable directory goes to the
					// outer catch and is reported as a connect error.
					sftp.ls(fileDir);
					try {
			            String fileName = settings.getFileName();
			            try {
			            	String buildPath = buildPath(fileDir, fileName);
			            
							// Opens the file through the lower-level SFTPEngine and reads it from
							// offset 0; a missing file raises SFTPException, which the
							// file-not-found catch below handles.
							RemoteFile f = sftp.getSFTPEngine().open(buildPath);
							InputStream fileStream = f.new RemoteFileInputStream(0);
			            	String fileJson = IOUtils.toString(fileStream, "UTF-8");
			    			JsonParser parser = new JsonParser();
					        JsonObject jsonData = parser.parse(fileJson.trim()).getAsJsonObject();
					        response.setInstance(jsonData);
			    		} catch (JsonSyntaxException e) {
			    			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.file.json.error.message"));
			    			logger.error(i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.file.json.error.message"), e);
			    		} catch (SFTPException e) {
			    			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.file.not.fount.error"));
			    			logger.error(i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.file.not.fount.error"), e);
			    		}
						
					} finally {
						sftp.close();
					}
				} finally {
					ssh.close();
				}
	    	}
		} catch (Exception e) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.sftp.connect.error"));
			logger.error(i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.sftp.connect.error"), e);
		}
		return response;
    }
	
	/**
	 * Joins the directory and file name with one slash between them, e.g. "/data" + "a.json" and
	 * "/data/" + "a.json" both give "/data/a.json", while "/" and "." (the default for a blank
	 * directory) both give "a.json".
	 */
	private static String buildPath(String fileDir, String fileName) {
		String buildPath = "";
		if (fileDir.equals("/")) {
			buildPath = fileName;
		} else if (fileDir.length() > 1) {
			char last = fileDir.charAt(fileDir.length() - 1);
			if (String.valueOf(last).equals("/")) {
				buildPath = fileDir + fileName;
			} else {
				buildPath = fileDir + "/" + fileName;
			}
		} else {
			buildPath = fileName;
		}
		return buildPath;
	}
}
