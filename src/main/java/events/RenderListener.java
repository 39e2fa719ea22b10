package events;

public interface RenderListener {
}
