/**
 * Templates are indexed by kind, and get fails for a kind outside the array.
 */
public final class EnemyTable {
	public Enemy[] templates;

	public Enemy get(int kind) {
		return templates[kind];
	}
}
