/*
 * Display properties for point, edge and face primitives. Every implementation takes its values in
 * the constructor and holds them in final fields. AProps holds the color, supplies defaults for
 * the other three properties, and defines equality and hashing through the four getters. Vertex,
 * Edge and Face each override only the property their primitive uses, while GenericProps carries
 * all of them. optimize reduces a general set to the matching one-property class. Because equality
 * compares getter values, props of different classes with the same effective values are equal.
 */
package merlin.geom;

import java.awt.Color;
import java.io.Serializable;

import melvotra.util.theUtil;

/**
 * Properties for a particle/line/face primitive.
 */
public interface IPrimProps extends Serializable {
    Color getColor();
    boolean getCullFace();
    double getEdgeWidth();
    double getPointSize();
    public int hashCode();
    boolean equals(Object obj);

    static class Vertex extends AProps implements IPrimProps {
        static final long serialVersionUID = 0x1;
        public final double pointSize;

        public Vertex(Color color, double pointSize) {
            super (color);
            this.pointSize = pointSize;
        }
        @Override
        public double getPointSize() {
            return pointSize;
        }
    }
    static class Edge extends AProps implements IPrimProps {
        static final long serialVersionUID = 0x1;
        public final double edgeWidth;

        public Edge(Color color, double edgeWidth) {
            super (color);
            this.edgeWidth = edgeWidth;
        }
        @Override
        public double getEdgeWidth() {
            return edgeWidth;
        }
    }
    static class Face extends AProps implements IPrimProps {
        static final long serialVersionUID = 0x1;
        public final boolean cullFace;

        public Face(Color color, boolean cullFace) {
            super (color);
            this.cullFace = cullFace;
        }
        @Override
        public boolean getCullFace() {
            return cullFace;
        }
    }
    static class GenericProps extends AProps implements IPrimProps {
        static final long serialVersionUID = 0x1;
        public final boolean cullFace;
        public final double edgeWidth;
        public final double pointSize;
        public GenericProps(Color color, boolean cullFace, double edgeWidth, double pointSize) {
            super (color);
            this.cullFace = cullFace;
            this.edgeWidth = edgeWidth;
            this.pointSize = pointSize;
        }
        @Override
        public boolean getCullFace() {
            return cullFace;
        }
        @Override
        public double getEdgeWidth() {
            return edgeWidth;
        }
        @Override
        public double getPointSize() {
            return pointSize;
        }

        public IPrimProps optimize(int primType) {
            return optimize (this, primType);
        }
        /** Reduces the properties to those used by the given primitive type (1 = face, 2 = edge, 4 = vertex). */
        public static IPrimProps optimize(IPrimProps props, int primType) {
            switch (primType) {
            case 1:
                return (props instanceof Face) ? props : new Face (props.getColor(), props.getCullFace());
            case 2:
                return (props instanceof Edge) ? props : new Edge (props.getColor(), props.getEdgeWidth());
            case 4:
                return (props instanceof Vertex) ? props : new Vertex (props.getColor(), props.getPointSize());
            default:
                return props;
            }
        }
    }
    static abstract class AProps implements IPrimProps {
        static final long serialVersionUID = 0x1;
        public final Color color;

        public AProps(Color color) {
            this.color = color;
        }

        @Override
        public int hashCode() {
            // The hash is built from the same getters that equals compares, so props that are
            // equal across classes hash alike.
            return 0x52334F + theUtil.hashCode(getCullFace()) + theUtil.hashCode(getEdgeWidth()) + theUtil.hashCode(getPointSize()) + getColor().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            // Any IPrimProps can be equal to this one, not only AProps. The doubles are compared
            // exactly and the color with equals.
            if (!(obj instanceof IPrimProps))
                return false;
            IPrimProps props = (IPrimProps) obj;
            return getCullFace() == props.getCullFace() &&
                getEdgeWidth() == props.getEdgeWidth() &&
                getPointSize() == props.getPointSize() &&
                getColor().equals(props.getColor());
        }
        
        public int getNumRepresentedPrims() {
            return 1;
        }

        @Override
        public Color getColor() {
            return color;
        }
        @Override
        public boolean getCullFace() {
            // The defaults are no face culling, edge width 1 and point size 1. Subclasses override
            // only the values their primitive uses.
            return false;
        }
        @Override
        public double getEdgeWidth() {
            return 1;
        }
        @Override
        public double getPointSize() {
            return 1;
        }
    }
}
