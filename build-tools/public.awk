# Пишет values/public.xml из R.java: каждый ресурс получает id из R.java,
# а каждый R.id ещё и объявляется (<item type="id">).
BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>"; print "<resources>" }
match($0, /static final class [a-z]+/) {
    type = substr($0, RSTART + 19, RLENGTH - 19)
}
match($0, /static int [A-Za-z0-9_]+ = [0-9]+/) {
    split(substr($0, RSTART + 11, RLENGTH - 11), f, / = /)
    name = f[1]
    if (type == "style") gsub(/_/, ".", name)
    if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", name
    printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, f[2]
}
END { print "</resources>" }
