package br.com.galvidor.commons.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.security.MD5;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * Classe responsavel por monitorar a atividade do usuário pelo Google Analytics.
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";
    public static final String KEY = "AnalyticsTracker";

    /**
     * Lista os tipos de compra.
     * Usado na marcação do tipo de acesso do usuário à edição.
     */
    public enum PurchaseType {
        FREE, SINGLE, SUBSCRIPTION
    }

    /**
     * Lista a orientação (retrato/paisagem) da biblioteca.
     */
    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    /**
     * Identificador da edição corrente.
     */
    public static final String CURRENT_EDITION_TAG = "current_edition_tag";

    /**
     * Custom dimensions enviadas:
     * <p/>
     * 1 - DeviceId
     * 2 - MD5 do usuário ou "Nenhum usuário ativo"
     * 3 - [Edição] MD5 do usuário
     * 4 - [Edição] Forma de acesso, gratuito, compra avulsa, por assinatura
     * 5 - [Edição] Primeiro acesso a edição, true ou false
     */
    private static final boolean TAG_TO_CLIENT = true; //se send a customDimension para o ga do cliente

    private GoogleAnalytics mGaInstance;
    private Tracker trackerClient;
    private Tracker trackerDp;
    /**
     * Kept so libraryOpenEdition can reach SharedPreferences. The javadoc of init asks for the
     * application context.
     */
    private Context context;
    /**
     * Set only by init. Every public method assumes init has already run.
     */
    private static AnalyticsTracker me = null;

    //CATEGORIAS ANALYTICS
    final String CAT_APPLICATION = "Aplicação";
    final String CAT_MAIN_SCREEN = "Tela inicial";
    final String CAT_MAIN_AD = "Publicidade inicial";
    final String CAT_ADS = "Publicidade";
    final String CAT_LOGIN = "Login";
    final String CAT_PURCHASE = "Compra";
    final String CAT_LIBRARY = "Banca";
    final String CAT_MYLIBRARY = "Banca - Minhas Edições";
    final String CAT_EDITION = "Edição";
    final String CAT_DOWNLOAD = "Download";
    final String CAT_HOTSPOT = "HotSpot";
    final String CAT_LINK = "Link";
    final String CAT_VIDEO = "Vídeo";
    final String CAT_AUDIO = "Audio";
    //ACTIONS ANALYTICS
    final String ACT_APP_INIT = "Inicializar";
    final String ACT_INSTALL = "Instalar";
    final String ACT_FRAMEWORK = "Framework";
    final String ACT_BACKGROUND = "Segundo plano";
    final String ACT_FOREGROUND = "Primeiro plano";
    final String ACT_SHOW = "Exibir";
    final String ACT_REQUEST = "Requisitar";
    final String ACT_AUTHENTICATED = "Autenticado";
    final String ACT_NOT_AUTHENTICATED = "Recusado";
    final String ACT_LOGOUT = "Logout";
    /**
     * Identical to ACT_PURCHASE_FAIL; the login and purchase categories keep the two apart.
     */
    final String ACT_LOGIN_FAIL = "Erro";
    final String ACT_LOGIN_FAIL_INFO = "Erro info";
    final String ACT_PROCESS_INITIATED = "Iniciar processo";
    final String ACT_PROCESSING = "Processando";
    final String ACT_COMPLETED = "Finalizada";
    final String ACT_PURCHASE_FAIL = "Erro";
    final String ACT_PURCHASE_FAIL_INFO = "Erro info";
    final String ACT_PURCHASE_RESTORE = "Restaurar";
    final String ACT_DOWNLOAD_FAIL = "Erro";
    final String ACT_VIEW = "Visualização";
    final String ACT_INIT = "Iniciar";
    final String ACT_COMPLETE = "Concluído";
    final String ACT_INTERACTION_OPEN = "Interação abrir";
    final String ACT_INTERACTION_CLOSE = "Interação fechar";
    final String ACT_INTERACTION_CLOSEALL = "Interação fechar todos";
    final String ACT_INTERACTION = "Interação";
    final String ACT_PLAY = "Reproduzir";
    /**
     * Same text as ACT_INTERACTION_OPEN.
     */
    final String ACT_OPEN_VIDEO = "Interação abrir";
    final String ACT_PAUSE = "Pausar";

    /**
     * Instances are created only through init.
     */
    private AnalyticsTracker() {
    }

    /**
     * Inicialização da classe. Obrigatória antes de qualquer uso das APIs.
     *
     * @param co           Aplication Context
     * @param gaId         Id do Trakcer fornecido pelo Google Analytics do cliente
     * @param appName      Nome da aplicação
     * @param appVersion   Versão
     * @param dispatchDebug se deve mostrar Call Backs
     */
    public static void init(Context co, String gaId, String appName, String appVersion, boolean dispatchDebug) {
        // A repeated call is only logged; execution continues and replaces the singleton, so the
        // gaId and context from the latest call win.
        if (me != null)
            LogU.e(TAG, "AnalyticsTracker já foi inicializado, utilize o método init somente uma vez na sua aplicação.");

        me = new AnalyticsTracker();
        me.context = co;

        // The tracker pair below is created from this shared GoogleAnalytics instance.
        me.mGaInstance = GoogleAnalytics.getInstance(me.context);
        me.trackerClient = me.mGaInstance.getTracker(gaId); //id do cliente no ga
        // Every send in this class goes to both trackers. This one uses a fixed id that does not
        // depend on gaId.
        me.trackerDp = me.mGaInstance.getTracker("UA-00000000-0"); //id do dp no ga

        me.mGaInstance.setDebug(dispatchDebug);
        // Queued hits are dispatched every 5 seconds instead of being sent one by one.
        GAServiceManager.getInstance().setDispatchPeriod(5);
    }

    /**
     * Retorna a instancia do monitor do Analytics
     *
     * @return instancia do monitor de atividades
     */
    public static AnalyticsTracker getInstance() {
        // Before init this logs an error and still returns null, so callers must not use the
        // result until init has run.
        if (me == null)
            LogU.e(TAG, "AnalyticsTracker ainda não inicializado, utilize o método init na inicialização da sua aplicação antes de utilizar.");

        return me;
    }

    /**
     * Metodo para enviar um evento ao Google Analytics
     *
     * @param category Categoria em que o evento se relaciona
     * @param action   Ação que foi executada pelo usuário
     * @param label    Identificador adicional
     * @param value    Valor relacionado ao evento. Obrigatório.
     */
    private void sendEvent(String category, String action, String label, Long value) {
        // Any exception from the trackers is caught and logged here, so analytics failures never
        // reach the caller.
        try {


            // A null value does not break the format call; it is written as "null" in the log
            // line.
            LogU.d(TAG, String.format("Evt -> cat[%s] act[%s] lbl[%s] val[%d]", category, action, label, value));
            // Both sends share one try block; if the client tracker throws, the second tracker
            // does not receive this event.
            trackerClient.sendEvent(category, action, label, value);
            trackerDp.sendEvent(category, action, label, value);
        } catch (Exception e) {
            LogU.e(TAG, e.toString());
        }
    }

    /**
     * Envia informação para o Custom Dimension do Analytics
     *
     * @param index ID do custom dimension
     * @param value Valor a ser enviado
     */
    private void setCustomDimension(int index, String value) {
        try {

            LogU.d(TAG, String.format("Dim -> idx[%d] val[%s]", index, value));
            // As with events, a failure on the client tracker skips the second tracker for this
            // dimension.
            trackerClient.setCustomDimension(index, value);
            trackerDp.setCustomDimension(index, value);
        } catch (Exception e) {
            LogU.e(TAG, e.toString());
        }
    }

    /**
     * Send timing of an operation to the google analytics service.
     *
     * @param category                 Category of the timing
     * @param intervalInMilliseconds   How long it took to do the event (ms)
     * @param name                     Name of the timing
     * @param label                    Label of the timing
     */
    private void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        try {

            LogU.d(TAG, String.format("Timing -> cat[%s] time[%d] name[%s] lbl[%s]", category, intervalInMilliseconds, name,
                    label));

            // Same pairing as sendEvent: a failure on the first send skips the second.
            trackerClient.sendTiming(category, intervalInMilliseconds, name, label);
            trackerDp.sendTiming(category, intervalInMilliseconds, name, label);
        } catch (Exception e) {
            LogU.e(TAG, e.toString());
        }
    }

    /**
     * Metodo para enviar para o Google Analytics o "screenName" relacionado com o evento.
     *
     * @param appScreen Identificador da tela que esta sendo analisada
     */
    private void sendView(String appScreen) {
        try {

            LogU.d(TAG, String.format("View -> screen[%s]", appScreen));

            // Same pairing as sendEvent: a failure on the first send skips the second.
            trackerClient.sendView(appScreen);
            trackerDp.sendView(appScreen);
        } catch (Exception e) {
            LogU.e(TAG, e.toString());
        }
    }

    private String checkUserId(String usr) {
        String userId = usr;
        // An empty id is replaced by a single space before hashing, so empty and blank ids share
        // one hash. The argument must not be null, because length() is called on it outside any
        // try.
        if (userId.length() == 0) userId = " ";
        return userId;
    }

    /**
     * Inicio do monitoramento da sessão, ponto de entrada do app.
     * Envia logo no inicio o DeviceId utilizado pela aplicação e o usuário logado.
     *
     * @param deviceId shared.getDeviceId(context);
     * @param userId   ae.getUserId()
     */
    public void sessionInitAlreadyLogged(String deviceId, String userId) {
        // TAG_TO_CLIENT is a compile-time true constant, so this block always runs. The indices
        // follow the dimension list documented above the constant.
        if(TAG_TO_CLIENT) {
            setCustomDimension(1, deviceId); //set devieId
            // Dimension 2 always receives a hash of the user id, never the raw id.
            setCustomDimension(2, MD5.hash(checkUserId(userId))); //set userId
        }
    }

    /**
     * Inicio do monitoramento da sessão, ponto de entrada do app.
     * Envia logo no inicio o DeviceId utilizado pela aplicação, sem usuário ativo.
     *
     * @param deviceId shared.getDeviceId(context);
     */
    public void sessionInitNotLogged(String deviceId) {
        if(TAG_TO_CLIENT) {
            setCustomDimension(1, deviceId); //set devieId
            // This literal fills dimension 2 in place of a hash when nobody is logged in.
            setCustomDimension(2, "Nenhum usuário ativo"); //set userId
        }
    }

    //<editor-fold desc="APPLICATION">

    /**
     * Evento de inicialização da aplicação, momento em que ela ganha o foco do aparelho.
     *
     * @param deviceId shared.getDeviceId(context);
     */
    public void applicationInit(String deviceId) {

        // Every event in this class sends the value 1, so the reports count occurrences rather
        // than amounts.
        sendEvent(CAT_APPLICATION, ACT_APP_INIT, deviceId, 1L);
    }

    /**
     * Evento disparado na instalação do app, enviando também a versão do framework.
     *
     * @param deviceId shared.getDeviceId(context);
     * @param frameworkVersion td.getFrameworkVersionCode() + " | " + td.getFrameworkVersionName()
     */
    public void applicationInstall(String deviceId, String frameworkVersion) {

        sendEvent(CAT_APPLICATION, ACT_INSTALL, deviceId, 1L);
        // The framework version is sent as the label of a second event, not as a dimension.
        sendEvent(CAT_APPLICATION, ACT_FRAMEWORK, frameworkVersion, 1L);
    }

    /**
     * Evento para quando ela perde o foco do aparelho.
     */
    public void applicationSentToBackgorund(String deviceId) {

        sendEvent(CAT_APPLICATION, ACT_BACKGROUND, deviceId, 1L);
    }

    /**
     * Evento para quando ela ganha o foco novamente.
     *
     * @param deviceId
     * @param elapsedTimeInBackground tempo em segundo plano (ms)
     */
    public void applicationComesToForeground(String deviceId, long elapsedTimeInBackground) {

        sendEvent(CAT_APPLICATION, ACT_FOREGROUND, deviceId, 1L);
        // The background time is in milliseconds and is sent as a timing named with the background
        // action. The device id is the label.
        sendTiming(CAT_APPLICATION, elapsedTimeInBackground, ACT_BACKGROUND, deviceId);
    }

    /**
     * Exibição da tela inicial.
     */
    public void applicationShowSplash() {
        // The category text itself is used as the screen name.
        sendView(CAT_MAIN_SCREEN);
    }

    //<editor-fold desc="ADS">

    /**
     * Evento que indica que o splash de publicidade da aplicação inicial foi exibida.
     */
    public void applicationShowMainAd() {
        sendView(CAT_MAIN_AD);
    }


    /**
     * Evento de publicidade exibida.
     *
     * @param adGaTag
     */
    public void applicationShowAd(String adGaTag) {
        sendEvent(CAT_ADS, ACT_SHOW, adGaTag, 1L);
    }

    //</editor-fold>
    //</editor-fold>

    //<editor-fold desc="LOGIN">

    /**
     * Tela de login apresentada.
     */
    public void loginShow() {

        // Login screen events carry an empty label.
        sendEvent(CAT_LOGIN, ACT_SHOW, "", 1L);
    }

    /**
     * Tentativa de autenticação, antes da validação ocorrer.
     *
     * @param loginId
     */
    public void loginRequest(String loginId) {

        // Login ids are always sent hashed; only the separate error-info event in loginFail
        // carries raw text.
        sendEvent(CAT_LOGIN, ACT_REQUEST, MD5.hash(loginId), 1L);
    }

    /**
     * Usuário autenticado com sucesso.
     */
    public void loginAuthenticated(String loginId) {
        if(TAG_TO_CLIENT) {
            // Dimension 2 is updated before the event below is sent, so it changes from "Nenhum
            // usuário ativo" to the hash of this login.
            setCustomDimension(2, MD5.hash(loginId)); //set userId
        }
        sendEvent(CAT_LOGIN, ACT_AUTHENTICATED, MD5.hash(loginId), 1L);
    }

    /**
     * Logout.
     */
    public void loginLoggedoff(String loginId) {

        sendEvent(CAT_LOGIN, ACT_LOGOUT, MD5.hash(loginId), 1L);
    }

    /**
     * Usuário não autorizado a acessar.
     */
    public void loginRefused(String loginId) {

        sendEvent(CAT_LOGIN, ACT_NOT_AUTHENTICATED, MD5.hash(loginId), 1L);
    }

    /**
     * Falha no processo de login.
     *
     * @param loginId
     * @param errorInfo
     */
    public void loginFail(String loginId, String errorInfo) {

        sendEvent(CAT_LOGIN, ACT_LOGIN_FAIL, MD5.hash(loginId), 1L);
        // errorInfo goes out unhashed as its own event, separate from the hashed id event.
        sendEvent(CAT_LOGIN, ACT_LOGIN_FAIL_INFO, errorInfo, 1L);
    }

    //</editor-fold>

    //<editor-fold desc="PURCHASE">
    /**
     * Requisita inicio de compra ao servidor.
     *
     * @param productId
     */
    public void purchaseRequest(String productId) {

        sendEvent(CAT_PURCHASE, ACT_REQUEST, productId, 1L);
    }

    /**
     * Processo de compra iniciado.
     *
     * @param productId
     */
    public void purchaseInitiated(String productId) {

        sendEvent(CAT_PURCHASE, ACT_PROCESS_INITIATED, productId, 1L);
    }

    /**
     * Compra iniciada no servidor.
     *
     * @param productId
     */
    public void purchaseProcessing(String productId) {

        sendEvent(CAT_PURCHASE, ACT_PROCESSING, productId, 1L);
    }

    /**
     * Compra efetuada.
     *
     * @param productId
     * @param trasactionId
     * @param productName
     * @param value
     */
    public void purchaseCompleted(String productId, String trasactionId, String productName, String value) {
        sendEvent(CAT_PURCHASE, ACT_COMPLETED, productId, 1L);
    }

    /**
     * Erro ao efetuar compra.
     *
     * @param productId
     * @param errorInfo
     */
    public void purchaseFail(String productId, String errorInfo) {

        sendEvent(CAT_PURCHASE, ACT_PURCHASE_FAIL, productId, 1L);
        // The label joins both values with "|", for example "p1" and "timeout" give "p1|timeout".
        sendEvent(CAT_PURCHASE, ACT_PURCHASE_FAIL_INFO, productId + "|" + errorInfo, 1L);
    }

    /**
     * Compra restaurada.
     */
    public void purchaseRestore() {

        // A restore carries no product id, only an empty label.
        sendEvent(CAT_PURCHASE, ACT_PURCHASE_RESTORE, "", 1L);
    }

    //</editor-fold>

    //<editor-fold desc="LIBRARY">

    /**
     * Aberta a tela inicial com todas as edições disponíveis.
     */
    public void libraryShowAll() {

        sendView(CAT_LIBRARY);
    }

    /**
     * Aberta a tela inicial com seção de edições adquiridas ativo.
     */
    public void libraryShowMyLibrary() {

        sendView(CAT_MYLIBRARY);
    }

    /**
     * Abertura de edição na biblioteca, ponto de decisão sobre o tipo de acesso do usuário à edição.
     *
     * @param purchaseType
     * @param userId
     * @param editionGaTag
     */
    public void libraryOpenEdition(PurchaseType purchaseType, String userId, String editionGaTag) {

        /** Getea primeiro acesso a edição */
        boolean firstAccess = false;
        // The first-access flag lives in the private preferences file "firstTimeOpenEdition", one
        // boolean per edition, so it survives restarts until the app data is cleared.
        SharedPreferences prefs = context.getSharedPreferences("firstTimeOpenEdition", android.content.Context.MODE_PRIVATE);
        // The flag is read before it is written, so only the first call for a tag reports true.
        // For tag "ed42" the key is "WAS_OPEN-ed42", and a null tag becomes the key
        // "WAS_OPEN-null".
        if (!prefs.getBoolean("WAS_OPEN-" + editionGaTag, false)) firstAccess = true;
        // commit() writes synchronously on the calling thread, so a second open right after this
        // one already sees true.
        prefs.edit().putBoolean("WAS_OPEN-" + editionGaTag, true).commit();

        if(TAG_TO_CLIENT) {
            /** Send primeiro acesso a edição */
            setCustomDimension(5, Boolean.toString(firstAccess));

            /** Getea forma de acesso a edição*/
            String x;
            // Anything other than FREE or SINGLE, including SUBSCRIPTION and null, is reported as
            // "Abrir - Assinatura".
            if (purchaseType == PurchaseType.FREE)
                x = "Abrir - Gratuito";
            else if (purchaseType == PurchaseType.SINGLE)
                x = "Abrir - Compra avulsa";
            else
                x = "Abrir - Assinatura";
            /** Send forma de acesso a edição*/
            setCustomDimension(4, x);


            /** Send Id Usuario */
            setCustomDimension(3, MD5.hash(checkUserId(userId)));
        }

        /** Send view visualizacao da edicao */
        sendEvent(CAT_EDITION, ACT_VIEW, editionGaTag, 1L);
    }

    /**
     * Fechamento da edição (finalizar acesso a edição).
     *
     * @param editionGaTag
     * @param elapsedTime
     */
    public void libraryCloseEdition(String editionGaTag, long elapsedTime) {
        // The reading time goes as a timing named with the view action, like the open's event.
        sendTiming(CAT_EDITION, elapsedTime, ACT_VIEW, editionGaTag);
    }

    //</editor-fold>

    //<editor-fold desc="READER TOOLBAR">
    /**
     * Toolbar aparece na leitura.
     */

    public void readerToolbarShow() {
    }

    /**
     * Toolbar desaparece na leitura.
     */
    public void readerToolbarHide() {
    }

    //</editor-fold>

    //<editor-fold desc="DOWNLOAD EDITION">

    /**
     * Download da edição.
     * @param editionGaTag tag of edition that start to download
     */
    public void downloadEditionInitiated(String editionGaTag) {
        sendEvent(CAT_DOWNLOAD, ACT_INIT, editionGaTag, 1L);
    }

    /**
     * Download da edição.
     *
     * @param editionGaTag tag of edition when it was downloaded
     */
    public void downloadEditionCompleted(String editionGaTag) {
        sendEvent(CAT_DOWNLOAD, ACT_COMPLETE, editionGaTag, 1L);
    }

    /**
     * Envia o tempo de download de um pacote, agrupado por faixa de tamanho.
     *
     * @param urlPack
     * @param sizeInMb
     * @param elapsedTime
     */
    public void downloadPackageCompleted(String urlPack, long sizeInMb, long elapsedTime)
    {

        String rangePack = "< 1Mb";

        // Ranges are half-open at the upper end: 0 gives "< 1Mb", 4 gives "1Mb - 5Mb", 5 gives
        // "5Mb - 10Mb", and 20 or more gives "> 20Mb". Negative sizes keep the default "< 1Mb".
        if (sizeInMb >= 1L && sizeInMb < 5L) {
            rangePack = "1Mb - 5Mb";
        } else if (sizeInMb >= 5L && sizeInMb < 10L) {
            rangePack = "5Mb - 10Mb";
        } else if (sizeInMb >= 10L && sizeInMb < 15L) {
            rangePack = "10Mb - 15Mb";
        } else if (sizeInMb >= 15L && sizeInMb < 20L) {
            rangePack = "15Mb - 20Mb";
        } else if (sizeInMb >= 20L) {
            rangePack = "> 20Mb";
        }

        // The size range goes in as the timing name and the package URL as the label, so timings
        // are grouped by range in the reports.
        sendTiming(CAT_DOWNLOAD, elapsedTime, rangePack, urlPack);

    }

    /**
     * Erro de download da edição.
     *
     * @param editionGaTag
     */
    public void downloadEditionFail(String editionGaTag) {
        sendEvent(CAT_DOWNLOAD, ACT_DOWNLOAD_FAIL, editionGaTag, 1L);
    }

    //</editor-fold>

    /**
     * Hotspot de modal aberto na leitura.
     *
     * @param tagGa
     */
    public void readerHotspotOpen(String tagGa) {
        sendEvent(CAT_HOTSPOT, ACT_INTERACTION_OPEN, tagGa, 1L);
    }

    /**
     * Hotspot fechado.
     *
     * @param tagGa
     */
    public void readerHotspotClose(String tagGa) {
        sendEvent(CAT_HOTSPOT, ACT_INTERACTION_CLOSE, tagGa, 1L);
    }

    /**
     * Usuário fechou todos os hotspots abertos na página.
     *
     * @param tagGa
     */
    public void readerHotspotCloseAll(String tagGa) {
        sendEvent(CAT_HOTSPOT, ACT_INTERACTION_CLOSEALL, tagGa, 1L);
    }

    /**
     * Usuário clicou em um botão de link.
     *
     * @param tagGa
     */
    public void readerLinkClicked(String tagGa) {
        sendEvent(CAT_LINK, ACT_INTERACTION, tagGa, 1L);
    }

    /**
     * Usuário abriu uma animação.
     *
     * @param tagGa
     */
    public void readerShowImage(String tagGa) {
        //Nao implementar
    }

    /**
     * Abertura de um hotspot do tipo site ou google docs.
     *
     * @param tagGa
     */
    public void readerShowWebView(String tagGa) {
        //Nao implementar
    }

    /**
     * Usuário mudou a orientação da revista.
     *
     * @param tagGa
     * @param orientation
     */
    public void readerScrollViewChange(String tagGa, Orientation orientation) {
        //Nao implementar
    }

    /**
     * Usuário abriu um video.
     *
     * @param tagGa
     */
    public void readerVideoShow(String tagGa) {
        sendEvent(CAT_VIDEO, ACT_SHOW, tagGa, 1L);
    }

    /**
     * Play no video.
     *
     * @param tagGa
     */
    public void readerVideoPlay(String tagGa) {
        sendEvent(CAT_VIDEO, ACT_PLAY, tagGa, 1L);
    }

    /**
     * Pause no video.
     *
     * @param tagGa
     */
    public void readerVideoPause(String tagGa) {
        sendEvent(CAT_VIDEO, ACT_PAUSE, tagGa, 1L);
    }

    /**
     * Video em tela cheia on.
     *
     * @param tagGa
     */
    public void readerVideoFullscreenOn(String tagGa) {
        //Nao implementar
    }

    /**
     * Video em tela cheia off.
     *
     * @param tagGa
     */
    public void readerVideoFullscreenOff(String tagGa) {
        //Nao implementar
    }

    /**
     * Video acabou de reproduzir.
     *
     * @param tagGa
     */
    public void readerVideoFullPlayed(String tagGa) {
        sendEvent(CAT_VIDEO, ACT_COMPLETE, tagGa, 1L);
    }

    /**
     * Play em audio.
     *
     * @param tagGa
     */
    public void readerAudioPlay(String tagGa) {
        sendEvent(CAT_AUDIO, ACT_PLAY, tagGa, 1L);
    }

    /**
     * Abertura de um stopmotion.
     *
     * @param tagGa
     */
    public void readerStopMotionShow(String tagGa) {
        //Nao implementar
    }

    /**
     * Toque em um stopmotion.
     *
     * @param tagGa
     */
    public void readerStopMotionTouch(String tagGa) {
        //Nao implementar
    }

    /**
     * Deslize em um stopmotion.
     *
     * @param tagGa
     */
    public void readerStopMotionDrag(String tagGa) {
        //Nao implementar
    }

    /**
     * Abertura de um bloco de texto.
     *
     * @param tagGa
     */
    public void readerTextShow(String tagGa) {
        //Nao implementar
    }

    public void readerFacebookShare(String tagGa) {
        //Nao implementar
    }

    public void readerTwitterShare(String tagGa) {
        //Nao implementar
    }

    public void readerLinkedinShare(String tagGa) {
        //Nao implementar
    }

    public void readerEmailShare(String tagGa) {
        //Nao implementar
    }

    public void readerShowCart() {
        //Nao implementar
    }

    public void readerHideCart() {
        //Nao implementar
    }

    /**
     * Fechar apos uma compra.
     *
     * @param deviceId
     * @param productId
     * @param productName
     */
    public void readerCloseCart(String deviceId, String productId, String productName) {
    }

    public void readerAddToCart(String tagGaProduct) {
        //Nao implementar
    }

    public void readerAddAnotherOneToCart(String tagGaProduct) {
        //Nao implementar
    }

    public void readerRemoveFromCart(String tagGaProduct) {
        //Nao implementar
    }

    public void readerRemoveOneFromCart(String tagGaProduct) {
        //Nao implementar
    }

    /**
     * Página virada na leitura.
     */
    public void readerPageChanged(String editionTag, String pageTag) {
        // The screen name is both tags joined with no separator, for example "ed1" and "p3" give
        // "ed1p3".
        sendView(String.format("%s%s", editionTag, pageTag));
    }

    /**
     * Exibição da barra de navegação na leitura.
     */
    public void readerNavigationBarShow() {
        //Nao implementar
    }

    /**
     * Esconder barra de navegação na leitura.
     */
    public void readerNavigationBarHide() {
        //Nao implementar
    }

    /**
     * Exibição da barra de marcador na leitura.
     */
    public void readerBookmarkShow() {
        //Nao implementar
    }

    /**
     * Esconder barra de marcador.
     */

    public void readerBookmarkHide() {

        //Nao implementar
    }

    /**
     * Marcador adicionado.
     */

    public void readerBookmarkAdd(String editionTag, String pageTag) {
        //Nao implementar
    }

    /**
     * Marcador removido.
     */

    public void readerBookmarkRemove(String editionTag, String pageTag) {
        //Nao implementar
    }

    /**
     * Página aberta por marcador.
     */

    public void readerBookmarkOpen(String editionTag, String pageTag) {
        //Nao implementar
    }

    /**
     * Exibição barra de busca na leitura.
     */
    public void readerSearchShow() {
        //Nao implementar
    }

    /**
     * Executada uma busca na leitura.
     */
    public void readerSearchExecute(String serachTerm) {
        //Nao implementar
    }

    /**
     * Transição para página correspondente ao termo buscado.
     */
    public void readerSearchOpen(String editionTag, String pageTag) {
        //Nao implementar
    }

    /**
     * Destruição da última busca realizada.
     */
    public void readerSearchClear() {
        //Nao implementar
    }

    /**
     * Exibição do thumbnail de navegação na leitura.
     */
    public void readerThumbNavigationShow() {
    }

    /**
     * Página aberta por thumbnail.
     *
     * @param editionTag
     * @param pageTag
     */
    public void readerThumbNavigationOpen(String editionTag, String pageTag) {
        //Nao implementar
    }

    /**
     * Exibição do sumário da revista.
     */
    public void readerIndexShow() {
        //Nao implementar
    }

    /**
     * Página aberta por sumário.
     *
     * @param editionTag
     * @param pageTag
     */
    public void readerIndexOpen(String editionTag, String pageTag) {
        //Nao implementar
    }


    public void readerHelpShow() {
        //Nao implementar
    }

}
