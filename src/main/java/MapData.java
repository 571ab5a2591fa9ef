// The grid of the city map; initGame lets go of it before a game starts.
final class MapData {
    static Object[] grid;
}
