package IxteNix;

import java.io.File;

/**
 * A company's settings, kept in Settings.properties: the key "Company.<id>.<Key>" for this company,
 * else the plain "<Key>" shared by all companies, else the default. Keys are the getter names
 * without get/is (FTPHostName, S3Bucket, CardDownloadDaysInterval ...).
 */
public class CompanySettings {

    private final String prefix;

    CompanySettings(int companyid) {
        prefix = "Company." + companyid + ".";
    }

    private String get(String key, Object def) {
        return Settings.get(prefix + key, Settings.get(key, String.valueOf(def)));
    }

    private int getInt(String key, int def) {
        return Integer.parseInt(get(key, def));
    }

    private boolean is(String key) {
        return Boolean.parseBoolean(get(key, false));
    }

    /** 0 FTP, 1 FTPS, 2 SFTP with password, 3 SFTP with private key. */
    public int getFTPProtocol() {
        return getInt("FTPProtocol", 0);
    }

    public boolean isFTPImplicit() {
        return is("FTPImplicit");
    }

    public String getFTPHostName() {
        return get("FTPHostName", "localhost");
    }

    public int getFTPPort() {
        return getInt("FTPPort", 21);
    }

    public boolean isFTPUsePassive() {
        return Boolean.parseBoolean(get("FTPUsePassive", true));
    }

    public String getFTPUserName() {
        return get("FTPUserName", "");
    }

    public String getFTPPassword() {
        return get("FTPPassword", "");
    }

    /** Remote directory, ending with "/". */
    public String getFTPPpath() {
        return get("FTPPpath", "/");
    }

    /** Path of the private key file (SFTP with key). */
    public String getFTPPrivatekey() {
        return get("FTPPrivatekey", "");
    }

    public boolean isFTPMoveFiles() {
        return is("FTPMoveFiles");
    }

    /** Local folder the uploaded files are moved to, ending with a separator. */
    public String getFTPMoveDirectory() {
        return get("FTPMoveDirectory", Settings.getCompaniesDirectory() + "Uploaded" + File.separator);
    }

    public boolean getSeparateDir() {
        return is("SeparateDir");
    }

    public String getS3AccessKey() {
        return get("S3AccessKey", "");
    }

    public String getS3SecretKey() {
        return get("S3SecretKey", "");
    }

    /** An SDK Regions name such as eu-central-1. */
    public String getS3Region() {
        return get("S3Region", "eu-central-1");
    }

    public String getS3Bucket() {
        return get("S3Bucket", "");
    }

    public boolean isS3MoveFiles() {
        return is("S3MoveFiles");
    }

    public String getS3MoveFilesDirectory() {
        return get("S3MoveFilesDirectory", Settings.getCompaniesDirectory() + "Uploaded" + File.separator);
    }

    /** Deletes the files in the move folders after each list load (Company.DeleteAllUploadedFiles). */
    public boolean isDeleteUploadedFiles() {
        return is("DeleteUploadedFiles");
    }

    public int getTachographDownloadDays() {
        return getInt("TachographDownloadDays", Settings.getTachographDownloadDays());
    }

    public int getTachographDownloadDaysInterval() {
        return getInt("TachographDownloadDaysInterval", Settings.getTachographDownloadDaysInterval());
    }

    public int getCardDownloadDaysInterval() {
        return getInt("CardDownloadDaysInterval", Settings.getCardDownloadDaysInterval());
    }

    public boolean isDownloadDetailedSpeed() {
        return is("DownloadDetailedSpeed");
    }

    public boolean isDownloadInterfaceVersion() {
        return is("DownloadInterfaceVersion");
    }

    public boolean isDisableDriverCardDownload() {
        return is("DisableDriverCardDownload");
    }

    /** A department that uses its mother company's company card. */
    public boolean isUseMotherCompanyCompanyCard() {
        return is("UseMotherCompanyCompanyCard");
    }
}
