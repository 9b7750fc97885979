package android.os.enginep2p;

/**
 * Build-time configuration for the P2P engine. Every select() value is fixed once when the class
 * loads, so changing PERFIL_ATUAL changes the whole set together.
 */
public final class EngineSetup {

    private EngineSetup() {}

    // =========================
    // PERFIL DE HARDWARE
    // =========================
    // LEVE   = TV Box fraca
    // FHD    = maioria dos Android TV Boxes
    // EXTREMO = emulador / PC forte
    //
    // Se sair do FHD, troque somente PERFIL_ATUAL.
    public static final int PERFIL_LEVE = 1;
    public static final int PERFIL_FHD = 2;
    public static final int PERFIL_EXTREMO = 3;

    public static final int PERFIL_ATUAL = PERFIL_FHD;

    /**
     * Any PERFIL_ATUAL other than LEVE or EXTREMO falls back to the FHD value, so an unknown
     * profile behaves as FHD.
     */
    private static int select(int leve, int fhd, int extremo) {
        switch (PERFIL_ATUAL) {
            case PERFIL_LEVE: return leve;
            case PERFIL_EXTREMO: return extremo;
            default: return fhd;
        }
    }

    /**
     * Long variant with the same FHD fallback as the int version.
     */
    private static long select(long leve, long fhd, long extremo) {
        switch (PERFIL_ATUAL) {
            case PERFIL_LEVE: return leve;
            case PERFIL_EXTREMO: return extremo;
            default: return fhd;
        }
    }

    /**
     * Same fallback as select(), so the logged name always matches the values actually in use.
     */
    public static String profileName() {
        switch (PERFIL_ATUAL) {
            case PERFIL_LEVE: return "LEVE";
            case PERFIL_EXTREMO: return "EXTREMO";
            default: return "FHD";
        }
    }

    // =========================
    // BROKER / IDENTIDADE
    // =========================
    // A propriedade de sistema enginep2p.broker.url troca o broker (e com ele o seed padrão).
    public static final String BROKER_BASE_URL =
            System.getProperty("enginep2p.broker.url", "http://203.0.113.10:3200");
    public static final String DEFAULT_SEED_URL = BROKER_BASE_URL + "/v1/block";

    /**
     * P2pEngineController declares its own copies of the ids, port, device type, version and
     * upload flag. Change both places together or the join request and the local server will
     * disagree.
     */
    public static final String STREAM_ID = "teste";
    public static final String TEST_ID_CHANNEL = "teste";

    public static final int PORT = 8902;
    /**
     * Loopback only, so the local stream is reachable from this device alone.
     */
    public static final String HOST = "127.0.0.1";
    public static final String ROUTE_MPEGTS = "/mpegts_live";

    public static final String DEVICE_TYPE = "android-tv";
    public static final String APP_VERSION = "1.0.0";

    public static final boolean UPLOAD_ENABLED = true;

    public static String streamUrl() {
        return "http://" + HOST + ":" + PORT + ROUTE_MPEGTS;
    }

    // =========================
    // TS LIVE
    // =========================
    public static final int TS_SYNC_BYTE = 0x47;
    /**
     * Each TS packet is 188 bytes and starts with TS_SYNC_BYTE. A sync found at offset n should
     * repeat at n + 188.
     */
    public static final int TS_PACKET_SIZE = 188;

    public static final String MIME_TS = "video/MP2T";

    // Em live, usa transferência chunked.
    public static final boolean USE_CHUNKED_TRANSFER = true;

    // Live TS é stream contínua.
    public static final int STREAM_SOCKET_TIMEOUT_MS = 0;

    public static final int SOCKET_BACKLOG = 10;

    // =========================
    // BLOCO
    // =========================
    public static final int DEFAULT_BLOCK_SIZE = 262072;

    // =========================
    // POOL / CACHE LOCAL
    // =========================

    // 1 bloco ~= 256KB.
    public static final int CACHE_BLOCKS = select(180, 120, 700);

    // Pool deve ser maior que cache para downloads em andamento.
    public static final int POOL_BLOCKS = select(220, 150, 760);

    // Buffer mínimo para habilitar player no primeiro start.
    // 50 blocos ~= 12,5MB.
    public static final int MIN_LOCAL_START_BLOCKS = select(50, 50, 260);

    // Parallel downloads.
    public static final int MAX_PARALLEL_DOWNLOADS = select(6, 16, 14);

    // Meta de buffer AHEAD do playhead.
    public static final int TARGET_AHEAD_BLOCKS = select(80, 90, 360);

    // Abaixo disso, Downloader pausa prefetch para priorizar avanço do playhead.
    public static final int LOW_WATER_AHEAD_BLOCKS = select(45, 45, 180);

    // Socket buffer sugerido por perfil.
    public static final int SOCKET_BUFFER_SIZE = select(512 * 1024, 512 * 1024, 2048 * 1024);

    // =========================
    // SEEK / POSIÇÃO SEGURA
    // =========================

    // Primeira leitura local começa alguns blocos atrás do primeiro TS sync.
    public static final int START_BACK_BLOCKS = select(220, 90, 600);

    // A leitura começa ANTES do sync safe para capturar PAT/PMT/codec setup.
    public static final int SAFE_START_PREROLL_BLOCKS = select(4, 10, 16);

    // Tempo que o /mpegts_live espera ao buscar uma posição segura por timestamp.
    public static final long SAFE_START_WAIT_TIMEOUT_MS = 5000;

    // Só deixa o player começar quando houver pelo menos essa folga
    // entre a posição local e o ÚLTIMO bloco realmente salvo em cache.
    public static final int LOCAL_MIN_SAFE_AHEAD_BLOCKS = select(20, 35, 60);

    // Depois de bloquear uma leitura por falta de cache, o player só volta
    // a avançar quando o buffer AHEAD sobe acima desse ponto.
    public static final int LOCAL_RESUME_AHEAD_BLOCKS = select(45, 70, 120);

    // Ritmo máximo local de leitura de blocos.
    public static final int LOCAL_MAX_BLOCKS_PER_SECOND = select(16, 22, 30);

    // Intervalo mínimo entre blocos para respeitar LOCAL_MAX_BLOCKS_PER_SECOND.
    public static final long LOCAL_MIN_BLOCK_INTERVAL_MS =
            LOCAL_MAX_BLOCKS_PER_SECOND > 0 ? Math.max(1L, 1000L / LOCAL_MAX_BLOCKS_PER_SECOND) : 0L;

    // Quantidade de blocos esperada na cache.
    public static final int EXPECTED_CACHE_BLOCKS = CACHE_BLOCKS;

    // Faixa de busca do sync TS a partir do commitBlock.
    public static final int SAFE_START_FROM_OFFSET = 8;
    /**
     * Search window runs from commitBlock + 8 to commitBlock + 40. FROM must stay at or below TO,
     * or the window is empty.
     */
    public static final int SAFE_START_TO_OFFSET = 40;

    // =========================
    // REDE
    // =========================
    public static final int CONNECT_TIMEOUT_MS = 5000;

    // Para downloader de bloco fixo com retry.
    public static final int READ_TIMEOUT_MS = 8000;

    public static final int REQUEST_READ_TIMEOUT_MS = 5000;

    /**
     * Per-block retry limits. BACKOFF_BASE_MS should stay below BACKOFF_MAX_MS.
     */
    public static final int MAX_BLOCK_ATTEMPTS = 12;
    public static final int BACKOFF_BASE_MS = 300;
    public static final int BACKOFF_MAX_MS = 5000;

    public static final int ERROR_SLEEP_MS = 500;
    public static final int CHECK_BUFFER_DELAY_MS = 300;
    public static final int NO_SAFE_START_SLEEP_MS = 80;
    public static final int MISSING_BLOCK_SLEEP_MS = 10;
    public static final int LOCAL_EDGE_SLEEP_MS = 20;

    // =========================
    // BROKER POLLING
    // =========================
    public static final long BROKER_FIRST_REFRESH_MS = 2000;
    public static final long BROKER_REFRESH_MS = 5000;

    /**
     * Health thresholds count blocks ahead of the playhead. In every profile OK > WARN > CRITICAL;
     * keep that order when tuning.
     */
    public static final int HEALTH_AHEAD_OK = select(60, 70, 240);
    public static final int HEALTH_AHEAD_WARN = select(35, 40, 120);
    public static final int HEALTH_AHEAD_CRITICAL = select(15, 20, 50);

    // =========================
    // DEBUG / LOGS
    // =========================
    public static final boolean LOG_BLOCK_META_KEYFRAMES = true;
    public static final boolean LOG_DOWNLOADER_EACH_BLOCK = false;
    public static final boolean LOG_LOCAL_EACH_OPEN_CLOSE = true;

    /**
     * 3 seconds.
     */
    public static final long LOCAL_STATUS_LOG_INTERVAL_MS = 3 * 1000;

    // Durante stall, loga com alta frequência.
    public static final long LOCAL_STALL_LOG_INTERVAL_MS = 1000;

    public static final long DOWNLOADER_STATUS_LOG_INTERVAL_MS = 3 * 1000;

    // Canal unico: o player local eh o unico consumidor da fonte digital.
    public static final boolean SINGLE_STREAMER_CONSUMER = true;

    // Informativo para conferência no log.
    public static int estimatedPoolMb() {
        // The multiply runs in long, so a larger pool or block size cannot overflow int. Both
        // divisions truncate. FHD: 150 * 262072 = 39,310,800 bytes, which gives 37 MB. EXTREMO:
        // 760 blocks gives 189 MB.
        return (int) (POOL_BLOCKS * (long) DEFAULT_BLOCK_SIZE / 1024L / 1024L);
    }

    /**
     * One-line snapshot of the active profile and its derived values, for checking the log.
     */
    public static String summary() {
        return "profile=" + profileName()
                + " | cacheBlocks=" + CACHE_BLOCKS
                + " | poolBlocks=" + POOL_BLOCKS
                + " | poolMB=~" + estimatedPoolMb()
                + " | minStart=" + MIN_LOCAL_START_BLOCKS
                + " | parallel=" + MAX_PARALLEL_DOWNLOADS
                + " | targetAhead=" + TARGET_AHEAD_BLOCKS
                + " | lowWater=" + LOW_WATER_AHEAD_BLOCKS
                + " | startBack=" + START_BACK_BLOCKS
                + " | socketBuffer=" + SOCKET_BUFFER_SIZE
                + " | chunked=" + USE_CHUNKED_TRANSFER;
    }
}
