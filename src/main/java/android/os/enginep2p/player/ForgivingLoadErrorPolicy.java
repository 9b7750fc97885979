package android.os.enginep2p.player;

import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/**
 * LoadErrorHandlingPolicy com atraso fixo entre retries,
 * mínimo de 5 retries e sem fallback.
 */
public class ForgivingLoadErrorPolicy implements LoadErrorHandlingPolicy {

    /**
     * Media3 treats C.TIME_UNSET as fatal. A fixed value instead makes every load error retryable.
     */
    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        // Aguarda 2s entre retries independente do tipo de erro
        return 2_000L;
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        // Mínimo 5 retries antes de lançar o erro para o player
        return 5;
    }

    @Override
    public FallbackSelection getFallbackSelectionFor(
            FallbackOptions fallbackOptions,
            LoadErrorInfo loadErrorInfo) {
        // Retorna null → nenhum fallback é selecionado
        return null;
    }

    /**
     * The policy holds no state, so all instances are equal and share one hash.
     */
    @Override
    public int hashCode() {
        return ForgivingLoadErrorPolicy.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ForgivingLoadErrorPolicy;
    }
}
