package prireto.samsung.galaxy.siii;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "prireto.samsung.galaxy.siii.permission.C2D_MESSAGE";
    }
}
