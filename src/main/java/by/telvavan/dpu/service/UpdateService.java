/*
 * Talks to an update server whose base address comes from the UpdatePreferences.urlUpdate
 * preference. It checks for a newer program version, refreshes dpu.exe and bin/updater.jar, and
 * downloads the salary directory and SQL patches. Every request URL is built by
 * getRequestToUpdateService and fetched through one shared HttpService. On a confirmed update,
 * checkForUpdate refreshes dpu.exe, then the updater jar, then asks the server for the updater
 * command. It launches that command with the update URL, version and proxy as arguments and exits
 * the JVM. Relative paths such as dpu.exe and bin resolve against the working directory.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.toast.NotificationToast;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.config.PlatformService;
import by.telvavan.dpu.database.DataBaseService;
import by.telvavan.dpu.service.directory.AverageSalaryService;
import by.telvavan.dpu.util.DpuVersionService;
import by.telvavan.ssf.flk.models.directory.AverageSalary;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

public class UpdateService {

    private static final Logger log = LoggerFactory.getLogger(UpdateService.class);
    private static final String DPU_EXE = "dpu.exe";
    private static final String UPDATER_JAR = "updater.jar";

    /**
     * Both services are static, so every UpdateService instance shares the same database and HTTP
     * clients.
     */
    private static final DataBaseService dataBaseService = new DataBaseService();
    private static final HttpService httpService = new HttpService();

    /**
     * Проверка наличия новой версии.
     * При forceUpdate - делает запрос на скачивание и запуск обновления, с диалогом согласия.
     * При !forceUpdate - показывает уведомление о новой версии.
     *
     * @param forceUpdate - принудительное обновление с диалогом подтверждения
     */
    public void checkForUpdate(boolean forceUpdate) {
        log.debug("begin checkForUpdate(forceUpdate: {})...", forceUpdate);

        try {
            // Only the first line of the response is used as the server version; any later lines
            // are ignored.
            InputStream inputStream = httpService.makeGetRequest(getRequestToUpdateService("beta/dpu/version/last"));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String versionServer = bufferedReader.readLine();
            bufferedReader.close();

            log.debug("version dpu.jar from server: {}", versionServer);

            // With forceUpdate the user is always asked, even when the versions match; without it,
            // only a strictly newer server version produces a toast.
            if (forceUpdate) {
                String currentVersion = DpuVersionService.getInstance().getVersion();
                // Only the dialog wording depends on this match, so an equal version can still be
                // reinstalled.
                String updateProgramText = isCurrentVersion(currentVersion, versionServer) ?
                        updateCurrentText(versionServer) : updateToNewText(versionServer);

                int reply = DpuDialog.showConfirmDialog("Обновление программы", updateProgramText, DpuIcon.LOGO_64,
                        1);

                if (reply == JOptionPane.YES_OPTION) {
                    // Order matters: dpu.exe and the updater jar are refreshed before the updater
                    // command is fetched and run. An IOException from checkUpdaterJar lands in the
                    // catch below and shows the error toast.
                    checkDpuExe(forceUpdate);
                    checkUpdaterJar();
                    String updaterCommand = getUpdaterCommand();
                    // A null command means getUpdaterCommand has already shown an error dialog, so
                    // nothing is launched.
                    if (updaterCommand == null) {
                        return;
                    }
                    // Runtime.exec(String) splits the line on whitespace, so the arguments are the
                    // command words, the download URL carrying the version as a query parameter,
                    // and the proxy; an empty proxy adds no argument. Example: version 2.3.0 gives
                    // the URL ending "/dpu?version=2.3.0".
                    Runtime.getRuntime().exec(updaterCommand + " "
                            + PreferencesService.getInstance().getConfiguration().getPreferences()
                            .get("UpdatePreferences.urlUpdate") + "/dpu?version=" + versionServer
                            + " " + getProxy());
                    // The JVM exits right after the process starts; the launched updater is not
                    // waited for.
                    System.exit(0);
                }
            } else if(isExistNewVersion(versionServer)){
                log.info("exist update {}", versionServer);
                NotificationToast.show("Доступно обновление 'Ввод ДПУ' " + versionServer,
                        "Для загрузки зайдите в меню: 'Файл -> Проверить обновления'");
            }
        } catch (Exception e) {
            // Any failure here, whether network, parsing or file work, is reported to the user as
            // a failed contact with the update server.
            log.error("Error on update!", e);
            NotificationToast.show("Ошибка обновления", "Не удалось связаться с сервером обновления.");
        }
    }

    private String updateToNewText(String lastVersion) {
        return String.format("Загрузить 'Ввод ДПУ' версии %s ?", lastVersion);
    }

    private String updateCurrentText(String lastVersion) {
        return String.format("Программа \"Ввод ДПУ\" уже обновлена до версии %s. \nХотите обновить повторно?",
            lastVersion);
    }

    private boolean isCurrentVersion(String currentVersion, String lastVersion) {
        // This is a case-insensitive exact match; an empty or null current version never counts as
        // current.
        return (StringUtils.isNoneEmpty(currentVersion) && currentVersion.equalsIgnoreCase(lastVersion));
    }

    private boolean isExistNewVersion(String latestVersion) {
        String implVersion = DpuVersionService.getInstance().getVersion();
        DefaultArtifactVersion latestVersionNumber = new DefaultArtifactVersion(latestVersion);
        DefaultArtifactVersion implVersionNumber = new DefaultArtifactVersion(implVersion);
        log.debug("versions: {}-{}", latestVersionNumber, implVersionNumber);

        // DefaultArtifactVersion compares each component numerically, so "1.10.0" is newer than
        // "1.9.2", which a plain string comparison would get wrong. Equal or older server versions
        // give false.
        return latestVersionNumber.compareTo(implVersionNumber) > 0;
    }

    /**
     * Builds "host:port" from the proxy preferences; for example, host proxy and port 3128 give
     * "proxy:3128". When DpuGuiPreferences.proxyUse is not "true" (case ignored), it returns an
     * empty string.
     */
    public static String getProxy(){
        String proxy = "";
        if ("true".equalsIgnoreCase(PreferencesService.getInstance().getConfiguration().getPreferences()
                .get("DpuGuiPreferences.proxyUse"))) {
            proxy = PreferencesService.getInstance().getConfiguration().getPreferences()
                    .get("DpuGuiPreferences.proxyHost") + ":" + PreferencesService.getInstance().getConfiguration()
                    .getPreferences().get("DpuGuiPreferences.proxyPort");
        }
        return proxy;
    }

    /**
     * <p>Загружает с сервера список Patch файлов
     *
     * @return Список Patch файлов или пустой список
     */
      public List<String> getPatchList() {
        try {
            // The server answers with a JSON array of file names. Each gets the "/sql/patch/"
            // prefix, so "001.sql" becomes "/sql/patch/001.sql", the form compared in
            // checkAndExecutePatchList.
            List<String> patchList = new ObjectMapper().readValue(httpService.makeGetRequest(getRequestToUpdateService("patch/list")),
                            new TypeReference<List<String>>() {});

            return patchList.stream().map(s -> "/sql/patch/" + s).collect(Collectors.toList());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // Any failure is only logged, so callers get an empty list and cannot tell it apart from
        // having no patches.
        return Collections.emptyList();
    }

    /**
     * <p>Обновление справочника salary.sdpu
     *
     * @return лист средних заработных плат
     */
    public List<AverageSalary> updateSalary() {
        try {
            InputStream inputStream = httpService.makeGetRequest(getRequestToUpdateService("directory/salary.sdpu"));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // Reads the whole response as lines and hands them to AverageSalaryService for
            // parsing.
            List<String> collect = bufferedReader.lines().collect(Collectors.toList());

            bufferedReader.close();
            inputStream.close();

            log.debug("loaded salary.sdpu successfully. Lines: {}", collect.size());

            return new AverageSalaryService().parse(collect);
        } catch (Exception e) {
            log.error("Error update salary!", e);
            DpuDialog.error("Возникла ошибка при обновлении справочника. " +
                    "Проверьте настройки прокси, убедитесь в подключении к сети.", e);
        }
        // Null is returned after the error dialog, so callers must handle null separately from an
        // empty list.
        return null;
    }

    /**
     * Returns the command that starts the updater, taken from the first line of the server's
     * "updater" response, or null after showing an error dialog.
     */
    private String getUpdaterCommand() {
        try {
            InputStream inputStream = httpService.makeGetRequest(getRequestToUpdateService("updater"));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String updaterCommand = PreferencesService.getInstance().getConfiguration().getPreferences()
                    .get("UpdatePreferences.commandUpdater");
            String netUpdaterCommand = bufferedReader.readLine();
            bufferedReader.close();

            // A changed server command is stored in the preferences and then read back, so the
            // returned value is whatever the preferences now hold.
            if (!netUpdaterCommand.equals(updaterCommand)) {
                PreferencesService.getInstance().getConfiguration().getPreferences()
                        .put("UpdatePreferences.commandUpdater", netUpdaterCommand);
                updaterCommand = PreferencesService.getInstance().getConfiguration().getPreferences()
                        .get("UpdatePreferences.commandUpdater");
            }

            // On Linux the server command is replaced by a fixed java launch of bin/updater.jar
            // from the bundled jre, although the preference has already been updated above.
            if (PlatformService.getInstance().isLinux()){
                updaterCommand = "jre/bin/java -Dfile.encoding=UTF-8 -Djava.net.preferIPv4Stack=true -jar bin/updater.jar";
            }

            log.debug("updaterCommand: {}", updaterCommand);

            return updaterCommand;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка. Проверьте настройки прокси, убедитесь в подключении к сети.", e);
        }

        return null;
    }

    /**
     * <p>Проверка на обновление dpu.exe по хешу файла
     *
     * @param forceUpdate принудительное обновление
     */
    private void checkDpuExe(boolean forceUpdate) {
        // Does nothing on platforms other than Windows, or when forceUpdate is false.
        if (forceUpdate && PlatformService.getInstance().isWindows()) {
            log.info("searching and updating [{}]...", DPU_EXE);

            try (InputStream inputStream = httpService.makeGetRequest(getRequestToUpdateService("hash_run_file"))) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String hash_run_file = bufferedReader.readLine();

                bufferedReader.close();

                // A missing dpu.exe throws an IOException here, which is only logged, so the
                // update flow continues.
                byte[] fileContent = Files.readAllBytes(new File(DPU_EXE).toPath());
                String currentMD5DpuExe = DigestUtils.md5DigestAsHex(fileContent);

                log.trace("hash {}: on server: {} ? {} on client", DPU_EXE, hash_run_file, currentMD5DpuExe);

                // The MD5 hex digest of the local dpu.exe is compared with the first line of the
                // server's hash_run_file response; any difference, including letter case, triggers
                // a download.
                if (!hash_run_file.equals(currentMD5DpuExe)) {
                    log.debug("found new file [{}]", DPU_EXE);
                    File file = new File(DPU_EXE);
                    File tmpFile = new File(DPU_EXE + ".tmp");

                    // The new file is downloaded to dpu.exe.tmp first and only then moved over
                    // dpu.exe, so a failed download leaves the old executable in place.
                    FileUtils.copyInputStreamToFile(httpService.makeGetRequest(getRequestToUpdateService("run_file")), tmpFile);
                    Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

                    log.info("file [{}] updated!", DPU_EXE);
                } else {
                    log.info("not found new file [{}]", DPU_EXE);
                }

            } catch (IOException e) {
                log.error("Error checkDpuExe()", e);
            }
        }
    }

    private void checkUpdaterJar() throws IOException {
        // A legacy bin/updater file is renamed to bin/updater.jar only when the jar does not exist
        // yet.
        if (new File("bin/updater").exists() && !new File("bin"+File.separator+"updater.jar").exists()){
            Files.move(Paths.get("bin/updater"), Paths.get("bin"+File.separator+"updater.jar"));
        }

        String currentVersion = "1.0.0";
        // The Updater-Version manifest attribute of the local jar is taken as the client version.
        // Opening the jar fails with an IOException, thrown to the caller, when bin/updater.jar is
        // absent.
        try (JarFile jarFileUpdater = new JarFile(new File("bin"+File.separator+"updater.jar"))){
            currentVersion = jarFileUpdater.getManifest().getMainAttributes().getValue("Updater-Version");
        }
        log.debug("client version {}: [{}]",UPDATER_JAR, currentVersion);

        InputStream inputStream = httpService.makeGetRequest(getRequestToUpdateService("dpu/updater/version/last"));
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String newVersion = bufferedReader.readLine();

        log.debug("server version {}: [{}]",UPDATER_JAR, newVersion);
        inputStream.close();

        DefaultArtifactVersion newArtifactVersion = new DefaultArtifactVersion(newVersion);
        // The jar is replaced only when the server version is strictly newer, for example server
        // 1.2.0 over client 1.1.5; an equal version keeps the local jar.
        if (newArtifactVersion.compareTo(new DefaultArtifactVersion(currentVersion)) > 0){
            log.info("forceUpdate: {}, {}. Current version: [{}], new version: [{}]",
                    UPDATER_JAR, currentVersion, newVersion);

            // Uses the same temp-then-move pattern as dpu.exe, so an interrupted download leaves
            // the current updater intact.
            File tmpUpdater = new File("bin"+File.separator+"updater.jar.tmp");
            FileUtils.copyInputStreamToFile(httpService.makeGetRequest(getRequestToUpdateService("dpu/updater")), tmpUpdater);
            Files.move(tmpUpdater.toPath(), Paths.get("bin"+File.separator+"updater.jar"),
                    StandardCopyOption.REPLACE_EXISTING);

            log.info("save new version {} updater.jar success", newVersion);
        } else{
            log.info("new version updater.jar not found.");
        }
    }


    /**
     * <p>Выполняет запрос на сервер обновлений для загрузки каждого пропущенного Patch файла
     * и выполняет его.
     *
     * @param executedPatches Лист установленных Patch файлов
     */
    public void checkAndExecutePatchList(List<String> executedPatches) {
        List<String> patchList = getPatchList();
        // Patches already in executedPatches are dropped by equality on the prefixed names, so
        // executedPatches must use the same "/sql/patch/" form. The remaining patches keep the
        // server's order.
        patchList.removeAll(executedPatches);

        if (CollectionUtils.isNotEmpty(patchList)) {
            for (String patch : patchList) {
                // The file name keeps its leading slash: "/sql/patch/001.sql" gives "/001.sql",
                // which is sent as the patch query parameter and appended to the tmp folder path.
                String fileName = patch.substring(patch.lastIndexOf("/"));

                try {
                    File file = new File(System.getProperty("user.dir") + File.separator + "tmp" +
                            File.separator + fileName);

                    // The patch is saved under tmp in the working directory before it is executed.
                    FileUtils.copyInputStreamToFile(httpService.makeGetRequest(getRequestToUpdateService("patch?patch=" + fileName)), file);

                    Scanner scanner = new Scanner(file);
                    // The full prefixed patch name is passed along with a scanner over the
                    // downloaded contents.
                    dataBaseService.executeSqlFile(scanner, patch);

                    // The downloaded copy is deleted after execution; a failed delete is only
                    // logged.
                    if (!file.delete()) {
                        log.info("file not deleted: " + file.getName());
                    }
                } catch (Exception e) {
                    // Each patch has its own try block, so a failed download or SQL error is
                    // logged and the next patch still runs.
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * <p>Создание запроса на обновление
     *
     * @param path часть адреса для запроса
     * @return  - URL
     */
    private URL getRequestToUpdateService(String path) throws MalformedURLException {
        String request_url = PreferencesService.getInstance().getConfiguration().getPreferences()
                .get("UpdatePreferences.urlUpdate");

        // Joins base and path with exactly one slash when the path has none at its start; for
        // example, a base ending in "/upd" and the path "updater" give ".../upd/updater".
        request_url = request_url.endsWith("/") ? request_url + path : request_url + "/" + path;
        log.trace("request: {}", request_url);

        return new URL(request_url);
    }
}
