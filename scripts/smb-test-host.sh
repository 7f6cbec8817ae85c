#!/usr/bin/env bash
# Starts a real Samba server (smbd and nmbd) as the SMB test host in network namespace $NS, joined
# to this machine by a veth pair, and prints its address. Tests and the example read that address
# from SMB_TEST_HOST (default below). Share "share", user smbtest / smbtest-pass, NetBIOS name SMBTESTHOST.
set -eu
NS=${SMB_TEST_NS:-smbtest}
HOST_IP=${SMB_TEST_HOST:-10.213.7.2}
DIR=/tmp/$NS
command -v smbd >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba; } >&2

# 先移除上次运行留下的同名命名空间及其中的服务
if ip netns list | grep -qw "$NS"; then
  ip netns pids "$NS" | xargs -r kill -9
  ip netns del "$NS"
fi
ip link del "$NS-host" 2>/dev/null || true
ip netns add "$NS"
ip link add "$NS-host" type veth peer name "$NS-srv"
ip link set "$NS-srv" netns "$NS"
ip addr add "${HOST_IP%.*}.1/24" dev "$NS-host"
ip link set "$NS-host" up
ip netns exec "$NS" ip addr add "$HOST_IP/24" dev "$NS-srv"
ip netns exec "$NS" ip link set "$NS-srv" up
ip netns exec "$NS" ip link set lo up

# 共享内容：小文本文件、子文件夹、足够大的文件（稀疏文件，拷贝需要多次512K读取）
rm -rf "$DIR"
mkdir -p "$DIR/share/docs" "$DIR/var"
echo "hello from the smb test host" > "$DIR/share/hello.txt"
echo "a file in a sub folder" > "$DIR/share/docs/note.txt"
truncate -s 64M "$DIR/share/big.bin"
chmod -R a+rX "$DIR"
cat > "$DIR/smb.conf" <<EOF
[global]
  netbios name = SMBTESTHOST
  workgroup = WORKGROUP
  passdb backend = tdbsam
  private dir = $DIR/var
  lock directory = $DIR/var
  state directory = $DIR/var
  cache directory = $DIR/var
  pid directory = $DIR/var
  ncalrpc dir = $DIR/var/ncalrpc
  log file = $DIR/var/log.%m
  load printers = no
[share]
  path = $DIR/share
  read only = yes
EOF
id smbtest >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin smbtest
printf 'smbtest-pass\nsmbtest-pass\n' | smbpasswd -c "$DIR/smb.conf" -s -a smbtest >/dev/null
ip netns exec "$NS" smbd -D -s "$DIR/smb.conf"
ip netns exec "$NS" nmbd -D -s "$DIR/smb.conf"

# 等待smbd监听445端口、nmbd回答节点状态查询
for _ in $(seq 60); do
  if timeout 1 bash -c "echo > /dev/tcp/$HOST_IP/445" 2>/dev/null \
     && nmblookup -s "$DIR/smb.conf" -A "$HOST_IP" 2>/dev/null | grep -q '<20>'; then
    echo "$HOST_IP"
    exit 0
  fi
  sleep 1
done
echo "SMB test host did not start; logs in $DIR/var" >&2
exit 1
