/*
 * Checks over an SFTP channel that a configured directory exists and accepts writes.
 * ensureReadable first runs directoryExist, which stats the path and resolves its absolute path
 * and turns any failure into a ConnectException. It then runs directoryWritable, which creates and
 * removes a uniquely named temporary subdirectory. isFileExist separately lists a directory and
 * looks for an exact file name.
 */
package io.confluent.connect.sftp.source;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import io.confluent.connect.sftp.connection.SftpStorage;

import java.nio.file.Paths;
import java.util.Vector;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpDirectoryPermission implements DirectoryPermission {
    private static final Logger log = LoggerFactory.getLogger(SftpDirectoryPermission.class);
    private static final String TEMP_DIR_NAME = "tempDirectory";

    private ChannelSftp channelSftp;
    /**
     * Keeps the attributes from the most recent stat in directoryExist.
     */
    private SftpATTRS attrs;
    private SftpStorage sftpStorage;

    public SftpDirectoryPermission(ChannelSftp sftpChannel) {
        this.sftpStorage = new SftpStorage(sftpChannel);
        this.channelSftp = sftpChannel;
    }


    /**
     * Checks that the directory exists and is writable.
     */
    @Override
    public void ensureReadable(String key, String path) {
        directoryExist(key, path);
        directoryWritable(key, path);
    }

    /**
     * Any exception from stat or from absolute-path resolution becomes a ConnectException that
     * names the key and the path.
     */
    void directoryExist(String key, String path) {
        if (log.isInfoEnabled()) {
            log.trace("Checking if sftp directory {} '{}' exists.", key, path);
        }
        String errorMessage = String.format("Sftp directory for '%s' '%s' does not exist ", key, path);
        try {
            log.trace("Checking path: {}", path);
            attrs = channelSftp.stat(path);
            sftpStorage.getAbsolutePath(path);
            log.debug("SFTP directory: {} Exists.", path);
        } catch (Exception e) {
            throw new ConnectException(errorMessage, e);
        }
    }

    /**
     * Matches entry names exactly against the listing. If listing fails, it returns true only when
     * the error id equals SSH_FX_OK and false otherwise.
     */
    boolean isFileExist(String path, String fileName) {

        try {
            Vector<?> fileList = this.channelSftp.ls(path);

            for(Object file : fileList) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) file;
                if(fileName.equals(entry.getFilename())) {
                    return true;
                }
            }
            return false;
        }
        catch (SftpException e){
            return (e.id == ChannelSftp.SSH_FX_OK);
        }
    }

    /**
     * Creates a temporary directory to check that the directory is writable, then removes it.
     */
    void directoryWritable(String key,  String path) {
        log.debug("Checking to ensure {} '{}' is writable ", key, path);
        String errorMessage = String.format("Directory for '%s' is not writable.", key);
        String tempPath = null;
        try {
            // The nanoTime suffix makes each probe name distinct, so a leftover directory from an
            // earlier check is unlikely to collide with it.
            tempPath = Paths.get(path).resolve(TEMP_DIR_NAME + "-" + System.nanoTime()).toString();
            log.info("Creating a temporary directory: " + tempPath);
            channelSftp.mkdir(tempPath);
        } catch (Exception e) {
            throw new ConnectException(errorMessage, e);
        } finally {
            try {
                log.debug("Removing temporary directory: {}", tempPath);
                sftpStorage.removeDir(tempPath);
            } catch (SftpException e) {
                if (log.isDebugEnabled()) {
                    log.error("Exception thrown while deleting sftp temp directory {}.", tempPath, e);
                } else {
                    log.error("Exception thrown while deleting sftp temp directory.", e);
                }
            }
        }
    }

}
