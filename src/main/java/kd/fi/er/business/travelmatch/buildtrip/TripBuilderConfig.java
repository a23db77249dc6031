/*
 * A serializable settings holder for trip building with a single flag, false by default. create()
 * returns a fresh instance to configure through the setter.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.io.Serializable;

/**
 * 行程构建配置
 */
public class TripBuilderConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 往返行程的最后一天是否单独生成返程记录（否则并入上一条行程） */
    private boolean generateReturnTrip;

    public static TripBuilderConfig create() {
        return new TripBuilderConfig();
    }

    public boolean isGenerateReturnTrip() {
        return generateReturnTrip;
    }

    public void setGenerateReturnTrip(boolean generateReturnTrip) {
        this.generateReturnTrip = generateReturnTrip;
    }
}
