package app.render;

public interface ReaderListener {
}
