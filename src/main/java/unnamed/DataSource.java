package unnamed;

// The data source that a FontLoader subclass hands out through getDataSource().
public interface DataSource {
}
